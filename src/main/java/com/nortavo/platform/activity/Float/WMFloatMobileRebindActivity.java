/*
 * Confirms the account's security phone and can switch to changing it, with a resend countdown for
 * the SMS code. onCreate picks a layout by orientation, stores the "mobile" intent extra on
 * MobileRebindPresenter, and starts in "check" mode with that number locked in the field. The two
 * buttons read the fields and pass them to the presenter's submit and sendCode. The screen changes
 * through the MobileRebindView methods (setMode, startCountdown, showToast, showLoading,
 * showError, closeActivity). The countdown is a self-rescheduling Handler loop driven by
 * countdownSeconds, which setMode also writes.
 */
package com.nortavo.platform.activity.Float;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.MobileRebindPresenter;
import com.nortavo.platform.viewinterface.Float.MobileRebindView;

public class WMFloatMobileRebindActivity extends WMFloatBaseActivity implements MobileRebindView {

    /**
     * Seconds left in the resend countdown. 120 means idle or about to start, and 0 means the next
     * tick ends the run. The change branch of setMode sets it to 0.
     */
    private int countdownSeconds = 120;
    /**
     * Message 292 schedules one tick a second later, and the tick re-sends 292 while tickCountdown
     * returns true, so the loop stops by itself when the count wraps back to 120. Built with the
     * no-arg constructor, it uses the looper of the thread creating the activity, so ticks run on
     * the UI thread and may touch views.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 292:
                    WMFloatMobileRebindActivity.this.countdownHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (WMFloatMobileRebindActivity.this.tickCountdown())
                                WMFloatMobileRebindActivity.this.countdownHandler.sendEmptyMessage(292);
                        }
                    }, 1000L);
                    break;
            }
        }
    };


    EditText mobileCodeInput;
    EditText mobileInput;
    private Button getCodeButton;
    private Button submitButton;
    private TextView countdownText;


    @Override
    protected final BasePresenter createPresenter() {
        return new MobileRebindPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    protected void onDestroy() {
        // 关闭后停止倒计时
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.layoutName = "wm_activity_float_mobile_rebind";
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            this.layoutName = "wm_activity_float_mobile_rebind_portrait";
        }
        super.onCreate(savedInstanceState);

        // setMode("check") below copies the stored number into the locked phone field, so the
        // extra has to be stored on the presenter first.
        Intent intent = getIntent();
        ((MobileRebindPresenter) presenter).mobile = intent.getStringExtra("mobile");
        setTitle("确认密保手机");
        mobileInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile"));
        mobileCodeInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile_code"));
        countdownText = (TextView) findViewById(ResourceUtil.getId(this, "get_mobile_code_time"));

        submitButton = (Button) findViewById(ResourceUtil.getId(this, "set_btn"));
        // setMode touches mobileInput and submitButton, so it has to follow their lookups.
        // getCodeButton is looked up afterwards, and the check branch does not use it.
        setMode("check");
        getCodeButton = (Button) findViewById(ResourceUtil.getId(this, "wm_get_mobile_code"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WMFloatMobileRebindActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // With type "check" this reports "safe_check_click".
                WMFloatMobileRebindActivity.this.statistics.reportStat("safe_" + ((MobileRebindPresenter) WMFloatMobileRebindActivity.this.presenter).type + "_click");


                String mobile = WMFloatMobileRebindActivity.this.mobileInput.getText().toString();
                String mobileCode = WMFloatMobileRebindActivity.this.mobileCodeInput.getText().toString();
                // Any exception from the presenter is only printed, so a failed submit leaves the
                // screen unchanged.
                try {
                    ((MobileRebindPresenter) WMFloatMobileRebindActivity.this.presenter).submit(mobile, mobileCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With type "check" this key is "safe_checksend_click".
                WMFloatMobileRebindActivity.this.statistics.reportStat("safe_" + ((MobileRebindPresenter) WMFloatMobileRebindActivity.this.presenter).type + "send_click");

                WMFloatMobileRebindActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                String mobile = WMFloatMobileRebindActivity.this.mobileInput.getText().toString();
                try {
                    ((MobileRebindPresenter) WMFloatMobileRebindActivity.this.presenter).sendCode(mobile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showToast(String msg) {
        CommonUtils.hideLoading(this);
        CommonUtils.showToast(this, msg);
    }

    @Override
    public void showLoading() {
        CommonUtils.showLoading(this);
    }

    @Override
    public void showError(String msg) {
        // Unlike showToast, this uses the toast overload without a context. Both hide the loading
        // indicator first so it does not stay over the message.
        CommonUtils.hideLoading(this);
        CommonUtils.showToast(msg);
    }

    @Override
    public void startCountdown() {
        // The first tick runs at once, so the send button hides immediately, and sending 292 then
        // starts the one-second loop. The return value is ignored: if setMode left the count at 0,
        // this tick only resets it to 120 and restores the button, and the tick a second later
        // starts a full run from 120.
        tickCountdown();
        countdownHandler.sendEmptyMessage(292);
    }

    @Override
    public void setMode(String type) {
        ((MobileRebindPresenter) presenter).type = type;
        // Check mode locks the field to the presenter's number. Any other mode clears both fields
        // for a new number and sets the count to 0, so a running countdown ends on its next tick.
        if ("check".equals(type)) {
            mobileInput.setText(((MobileRebindPresenter) presenter).mobile);
            mobileInput.setEnabled(false);
            submitButton.setText("提交");
        } else {
            setTitle("修改密保手机");
            mobileInput.setText("");
            mobileCodeInput.setText("");
            mobileInput.setEnabled(true);
            mobileInput.setHint("新密保手机");
            submitButton.setText("修改密保手机");
            countdownSeconds = 0;
        }
    }


    @Override
    public void closeActivity() {
        finish();
    }

    // Advances the resend countdown by one second; returns false once it has finished
    private boolean tickCountdown() {
        // The shown values go 120, 119, ... 1, one per tick. The tick after 1 resets to 120,
        // restores the send button and hides the text.
        if (countdownSeconds == 120) {
            countdownSeconds -= 1;
            getCodeButton.setVisibility(View.GONE);
            countdownText.setText("倒计时120s");
            countdownText.setVisibility(View.VISIBLE);
        } else if (countdownSeconds == 0) {
            countdownSeconds = 120;
            getCodeButton.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
            return false;
        } else {
            countdownText.setText("倒计时" + countdownSeconds + "s");
            countdownSeconds -= 1;
        }
        return true;
    }
}
