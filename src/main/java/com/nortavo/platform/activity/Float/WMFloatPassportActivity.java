/*
 * Drives an account password screen with two forms: one changes the password using the old one,
 * and the other resets it with a text-message code sent to the bound mobile number. Button clicks
 * read the input fields and pass them to AccountSecurityPresenter. The overridden view methods
 * show loading and toasts, close the screen, switch forms and start the resend countdown.
 * switchView decides which form is on screen, and the single confirm button picks the change or
 * reset call by which layout is visible. countdownSeconds and countdownHandler are shared by
 * startCountdown, tickCountdown and onDestroy.
 */
package com.nortavo.platform.activity.Float;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.AccountSecurityPresenter;
import com.nortavo.platform.viewinterface.Float.AccountSecurityView;

public class WMFloatPassportActivity extends WMFloatBaseActivity implements AccountSecurityView
{
    private LinearLayout passportLayout;
    private LinearLayout passportMobileLayout;
    EditText oldPassInput;
    EditText newPassInput;
    EditText newPassCheckInput;
    EditText mobilePassInput;
    EditText mobileCodeInput;
    private TextView bindMobileText;
    private TextView getMobileCodeTimeText;
    private Button getMobileCodeButton;

    /**
     * Seconds left before a new code may be requested. The value 120 means idle, and tickCountdown
     * resets it to 120 once it reaches zero.
     */
    private int countdownSeconds = 120;

    @Override
    protected final BasePresenter createPresenter()
    {
        return new AccountSecurityPresenter();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId)
    {
        super.setTitle(resId);
    }

    /**
     * Passing null removes every pending message and every posted Runnable, so no countdown tick
     * touches the views after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        // 关闭后停止倒计时
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout name is chosen before super.onCreate runs, and portrait orientation swaps in
        // the portrait variant.
        layoutName = "wm_activity_float_passport";
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait)
        {
            layoutName = "wm_activity_float_passport_portrait";
        }

        super.onCreate(savedInstanceState);
        setTitle("修改密码");

        oldPassInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_old_pass"));
        newPassInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_new_pass"));
        newPassCheckInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_new_pass_check"));
        bindMobileText = ((TextView) findViewById(ResourceUtil.getId(this, "wm_bind_mobile")));
        mobilePassInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile_pass"));
        mobileCodeInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile_code"));
        getMobileCodeTimeText = ((TextView) findViewById(ResourceUtil.getId(this, "get_mobile_code_time")));
        passportLayout = ((LinearLayout) findViewById(ResourceUtil.getId(this, "wm_layout_passport")));
        passportMobileLayout = ((LinearLayout) findViewById(ResourceUtil.getId(this, "wm_layout_passport_mobile")));

        // Both forms start hidden until switchView is called with another state.
        switchView("gone");

        ((AccountSecurityPresenter)presenter).fetchBoundMobile();
        findViewById(ResourceUtil.getId(this, "wm_changepass_btn")).setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                try
                {
                    // With the password form visible, it sends the old, new and repeated
                    // passwords. Otherwise, including when both forms are hidden, it sends the
                    // mobile form's password and code to resetPassword. Exceptions from the
                    // presenter are only printed.
                    if (passportLayout.getVisibility() == View.VISIBLE)
                    {
                        ((AccountSecurityPresenter)presenter).changePassword(oldPassInput.getText().toString(),
                                newPassInput.getText().toString(), newPassCheckInput.getText().toString());
                    } else
                    {
                        ((AccountSecurityPresenter)presenter).resetPassword(mobilePassInput.getText().toString(),
                                mobileCodeInput.getText().toString());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        Button btnCancel = (Button) findViewById(ResourceUtil.getId(this, "set_pass_btn"));
        getMobileCodeButton = (Button) findViewById(ResourceUtil.getId(this, "wm_get_mobile_code"));

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel only reports the click and hides both forms, and typed text stays in the
                // fields.
                statistics.reportStat("pass_set_cencal_click");
                switchView("gone");
            }
        });

        getMobileCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statistics.reportStat("pass_set_send_click");

                // The soft keyboard is hidden through the code field's window token before the
                // send request.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mobileCodeInput.getWindowToken(), 0);

                // The number sent is the one the presenter holds, not anything typed on screen,
                // and showBoundMobile treats that value as possibly null.
                String mobileNum = ((AccountSecurityPresenter)presenter).getBoundMobile();

                try
                {
                    ((AccountSecurityPresenter)presenter).sendMobileCode(mobileNum);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Runs after fetchBoundMobile, so the label shows whatever number the presenter holds at
        // this point.
        showBoundMobile();
    }

    private void showBoundMobile()
    {
        String bindMobile = ((AccountSecurityPresenter)presenter).getBoundMobile();
        String bindMobileStr;
        WMLog.logError("initpassport,bind," + bindMobile);
        // A null number leaves the label as laid out. Otherwise the number needs at least 11
        // characters: characters 0–2 and 8–10 are kept and five stars go between them, so
        // 12345678901 becomes 123*****901. A shorter value makes substring throw.
        if (bindMobile != null)
        {
            // Mask the middle digits of the phone number
            bindMobileStr  = bindMobile.substring(0, 3) + "*****" + bindMobile.substring(8, 11);
            bindMobileText.setText("您的手机号：" + bindMobileStr);
        }
    }

    @Override
    public final void showLoading(String message)
    {
        CommonUtils.showLoading(this, message);
    }

    @Override
    public final void hideLoading()
    {
        CommonUtils.hideLoading(this);
    }

    @Override
    public final void showToast(String message)
    {
        CommonUtils.showToast(message);
    }

    @Override
    public final void closeView()
    {
        finish();
    }

    @Override
    public final void switchView(String state)
    {
        // Any state other than "change" or "gone" shows the mobile reset form and refreshes the
        // masked number.
        if ("change".equals(state))
        {
            passportLayout.setVisibility(View.VISIBLE);
            passportMobileLayout.setVisibility(View.GONE);
            return;
        }

        if ("gone".equals(state))
        {
            passportMobileLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            return;
        }

        passportMobileLayout.setVisibility(View.VISIBLE);
        passportLayout.setVisibility(View.GONE);
        showBoundMobile();
    }

    @Override
    public final void startCountdown()
    {
        // The first tick runs at once, hiding the send button and showing 120s. Message 292 then
        // starts the one-second loop.
        tickCountdown();
        countdownHandler.sendEmptyMessage(292);
    }

    // Ticks the countdown once a second until it reaches zero
    private Handler countdownHandler = new Handler()
    {
        public final void handleMessage(Message msg)
        {
            switch (msg.what){
                case 292:
                    // Each 292 message posts one Runnable a second later. That Runnable ticks and
                    // queues another 292 only while tickCountdown returns true, so the chain ends
                    // by itself after the reset tick.
                    countdownHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (tickCountdown()) {
                                countdownHandler.sendEmptyMessage(292);
                            }
                        }
                    }, 1000L);
                    break;
            }
        }
    };

    /**
     * Advances the countdown one step and returns whether another tick is due. Trace: at 120 it
     * shows 120s and becomes 119. Each later tick shows the current value and then decrements, so
     * 1 shows 1s and becomes 0. The tick at 0 restores the button, hides the timer, resets to 120
     * and returns false, about 120 seconds after start.
     */
    private boolean tickCountdown()
    {
        if (countdownSeconds == 120){
            countdownSeconds--;
            getMobileCodeButton.setVisibility(View.GONE);
            getMobileCodeTimeText.setText("倒计时120s");
            getMobileCodeTimeText.setVisibility(View.VISIBLE);
            return true;
        } else if (countdownSeconds == 0)
        {
            countdownSeconds = 120;
            getMobileCodeButton.setVisibility(View.VISIBLE);
            getMobileCodeTimeText.setVisibility(View.GONE);
            return false;
        } else
        {
            getMobileCodeTimeText.setText("倒计时" + countdownSeconds + "s");
            countdownSeconds--;
            return true;
        }
    }
}
