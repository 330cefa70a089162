/*
 * Manages a security mobile number. It shows either an entry form with a code button and a
 * 120-second countdown, or the masked bound number with a rebind link. onCreate hides both
 * layouts, and on each resume MobileBindPresenter loads the bind status. The presenter then drives
 * the screen through setLayoutState, startCountdown, showToast, hideLoading and closePage. The
 * countdown runs on countdownHandler on the main thread, and onDestroy clears its pending work.
 */
package com.nortavo.platform.activity.Float;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.nortavo.platform.presenter.Float.MobileBindPresenter;
import com.nortavo.platform.viewinterface.Float.MobileBindView;

public class WMFloatMobileBindActivity extends WMFloatBaseActivity implements MobileBindView {
    EditText mobileInput, mobileCodeInput;
    private TextView countdownText, bindMobileText, rebindText;
    private Button getCodeButton;
    private LinearLayout bindLayout, showMobileLayout;
    /**
     * Seconds left in the code countdown; 120 means idle. tickCountdown counts it down and puts it
     * back to 120 at the end.
     */
    private int countdownSeconds = 120;


    @Override
    protected BasePresenter createPresenter() {
        return new MobileBindPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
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
        layoutName = "wm_activity_float_mobilebind";
        if(SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            layoutName = "wm_activity_float_mobilebind_portrait";
        }
        super.onCreate(savedInstanceState);
        setTitle("密保手机");
        mobileInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile"));
        mobileCodeInput = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile_code"));
        countdownText = (TextView) findViewById(ResourceUtil.getId(this, "get_mobile_code_time"));
        bindLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "wm_bind_mobile_layout"));
        showMobileLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "wm_show_mobile_layout"));
        bindMobileText = (TextView) findViewById(ResourceUtil.getId(this, "wm_bind_mobile"));

        // Both layouts start hidden until the presenter reports the bind status through
        // setLayoutState.
        setLayoutState("gone");

        Button setButton = (Button) findViewById(ResourceUtil.getId(this, "set_btn"));
        getCodeButton = (Button) findViewById(ResourceUtil.getId(this, "wm_get_mobile_code"));

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown and the bind request sent only when checkValid accepts both
                // inputs; the presenter closes the loading through hideLoading.
                if(((MobileBindPresenter)presenter).checkValid(mobileInput.getText().toString(),
                        mobileCodeInput.getText().toString())) {
                    CommonUtils.showLoading(WMFloatMobileBindActivity.this);
                    ((MobileBindPresenter) presenter).tryBindMobile(mobileInput.getText().toString(), mobileCodeInput.getText().toString());
                }
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting a code passes both fields to checkValid, the same call the bind
                // button makes, but only the mobile number to getMobileBindCode.
                if(((MobileBindPresenter)presenter).checkValid(mobileInput.getText().toString(),
                        mobileCodeInput.getText().toString())) {
                    CommonUtils.showLoading(WMFloatMobileBindActivity.this);
                    ((MobileBindPresenter) presenter).getMobileBindCode(mobileInput.getText().toString());
                }
            }
        });
        showBindInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bind status is reloaded on every resume, including the return from the rebind page.
        WMLog.logError("WMFloatMobileBindActivity:onResume");
        ((MobileBindPresenter) presenter).loadBindStatus();
    }


    /**
     * Reads the bound number from the presenter, masks it and wires the rebind link. It runs from
     * onCreate and again each time setLayoutState shows the bound layout, and each run replaces
     * the earlier click listener. With a null number the text stays as it was and the rebind page
     * gets a null mobile extra.
     */
    private void showBindInfo() {
        final String mobile = ((MobileBindPresenter) presenter).getBoundMobile();
        WMLog.logError("init,bind,"+mobile);
        rebindText = (TextView) findViewById(ResourceUtil.getId(this, "wm_bind_rebindmobile"));
        if(mobile!=null){
            // The mask keeps characters 0-2 and 8-10 and needs at least 11 characters, so
            // 12345678901 becomes 123*****901. A shorter string throws
            // StringIndexOutOfBoundsException.
            String firstThree = mobile.substring(0, 3);
            String lastThree = mobile.substring(8, 11);
            String maskedMobile = firstThree + "*****" + lastThree;
            bindMobileText.setText("您的手机号：" + maskedMobile);
        }
        rebindText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WMFloatMobileBindActivity.this, WMFloatMobileRebindActivity.class);
                intent.putExtra("mobile", mobile);
                startActivity(intent);
            }
        });
    }

    /**
     * Message 292 schedules one tick a second later. The tick sends 292 again while tickCountdown
     * returns true, so the loop stops itself when the count runs out.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 292:
                    countdownHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tickCountdown()) {
                                countdownHandler.sendEmptyMessage(292);
                            }
                        }
                    }, 1000);
                    break;
            }
        }
    };

    /**
     * Advances the countdown one step and returns whether another tick is due. From 120 it hides
     * the code button, shows 120s and drops to 119. Each later tick shows the current value and
     * then decrements, so 119 down to 1 appear one second apart. At 0 it restores 120, shows the
     * button again and returns false, about 120 seconds after the start.
     */
    private boolean tickCountdown() {
        if (countdownSeconds == 120) {
            countdownSeconds--;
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
            countdownSeconds--;
        }
        return true;
    }

    @Override
    public void showToast(String message) {
        CommonUtils.showToast(this, message);
    }

    @Override
    public void hideLoading() {
        CommonUtils.hideLoading(this);
    }

    @Override
    public void showAlert(String message) {
        // Shows the message through the showToast overload that takes no context, unlike showToast
        // above.
        CommonUtils.showToast(message);
    }

    @Override
    public void startCountdown() {
        // The first tick runs at once, so the code button hides immediately; message 292 then
        // schedules the remaining ticks.
        tickCountdown();
        countdownHandler.sendEmptyMessage(292);
    }

    @Override
    public void setLayoutState(String state) {
        // "bind" shows the entry form and "gone" hides both layouts. Any other value, null
        // included, shows the bound number and refreshes its text through showBindInfo.
        if ("bind".equals(state)) {
            bindLayout.setVisibility(View.VISIBLE);
            showMobileLayout.setVisibility(View.GONE);
        } else if("gone".equals(state)){
            showMobileLayout.setVisibility(View.GONE);
            bindLayout.setVisibility(View.GONE);
        }else {
            showMobileLayout.setVisibility(View.VISIBLE);
            bindLayout.setVisibility(View.GONE);
            showBindInfo();
        }
    }

    @Override
    public void closePage() {
        finish();
    }
}
