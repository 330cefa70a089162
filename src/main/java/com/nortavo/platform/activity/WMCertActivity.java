/*
 * Dialog-sized screen that verifies an account either by mobile number and SMS code or by real
 * name and ID card number. switchTab shows one of the two forms and records the matching type in
 * AccountVerifyPresenter. The commit button reads that type back to pick the verify call. The
 * presenter drives the screen through the AccountVerifyView methods. startCountdown hides the send
 * button and ticks a 120-second label once a second through the handler until the button returns.
 */
package com.nortavo.platform.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.presenter.AccountVerifyPresenter;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.viewinterface.AccountVerifyView;

public class WMCertActivity extends WMBaseActivity implements AccountVerifyView {
    private TextView wm_changeto_idcard;

    private LinearLayout idcard_layout;
    private LinearLayout mobile_layout;
    private EditText wm_realname;
    private EditText wm_idcard;
    private EditText wm_mobile;
    private EditText wm_mobile_code;
    private Button wm_get_mobilecode;
    private TextView wm_get_mobilecode_time;
    private Button wm_commit;

    /**
     * Seconds left in the countdown. 120 means idle, and tickCountdown resets it to 120 after it
     * reaches 0.
     */
    private int count = 120;

    private ImageView wm_idcard_close;
    private TextView wm_idcard_title;
    private TextView wm_changeto_mobile;

    /**
     * Ids are resolved by resource name on each click, so one listener serves all five buttons.
     */
    final private View.OnClickListener click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == ResourceUtil.getId(WMCertActivity.this, "wm_idcard_close")) {
                finish();
            } else if (id == ResourceUtil.getId(WMCertActivity.this, "wm_changeto_idcard")) {
                switchTab(1);
            } else if (id == ResourceUtil.getId(WMCertActivity.this, "wm_changeto_mobile")) {
                switchTab(0);
            } else if (id == ResourceUtil.getId(WMCertActivity.this, "wm_get_mobilecode")) {
                // The keyboard is hidden first, then the number is passed as typed with no check
                // here; a failure is only printed.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(wm_mobile.getWindowToken(), 0);
                String mobile = wm_mobile.getText().toString();
                try {
                    ((AccountVerifyPresenter) presenter).sendSmsCode(mobile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (id == ResourceUtil.getId(WMCertActivity.this, "wm_commit")) {
                WMLog.logError("type:" + ((AccountVerifyPresenter) presenter).getType());
                // Type 0 comes from switchTab(0), the mobile form, and any other value takes the
                // ID card branch.
                if (((AccountVerifyPresenter) presenter).getType() == 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(wm_mobile_code.getWindowToken(), 0);

                    // logger is assigned at the end of onCreate, before any click can arrive.
                    logger.reportStat("bind_mobile_click");

                    String mobile = wm_mobile.getText().toString();
                    String mobile_code = wm_mobile_code.getText().toString();
                    try {
                        ((AccountVerifyPresenter) presenter).verifyMobileCode(mobile, mobile_code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(wm_idcard.getWindowToken(), 0);

                    logger.reportStat("bind_idcard_click");
                    String realname = wm_realname.getText().toString();
                    String idcard = wm_idcard.getText().toString();
                    try {
                        ((AccountVerifyPresenter) presenter).verifyIdCard(realname, idcard);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    final private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 291 is the only message handled. Each one schedules a single tick a second
                // later, and a tick that returns true posts 291 again, so the loop runs once a
                // second until tickCountdown returns false.
                case 291:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tickCountdown()) {
                                handler.sendEmptyMessage(291);
                            }
                        }
                    }, 1000);
                    break;
            }
        }
    };

    @Override
    protected final BasePresenter createPresenter() {
        return new AccountVerifyPresenter();
    }

    @Override
    protected void onDestroy() {
        // 关闭后停止倒计时
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WMLog.logError("WMCertActivityaaaaa");
        // The layout follows the SDK's configured direction, not the current device orientation.
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Landscape) {
            setContentView(ResourceUtil.getLayoutId(this, "wm_activity_certificate"));
        } else {
            setContentView(ResourceUtil.getLayoutId(this, "wm_activity_certificate_portrait"));
        }


        wm_idcard_title = (TextView) findViewById(ResourceUtil.getId(this, "wm_idcard_title"));
        wm_idcard_close = (ImageView) findViewById(ResourceUtil.getId(this, "wm_idcard_close"));
        idcard_layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "idcard_layout"));
        mobile_layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "mobile_layout"));
        wm_realname = (EditText) findViewById(ResourceUtil.getId(this, "wm_realname"));
        wm_idcard = (EditText) findViewById(ResourceUtil.getId(this, "wm_idcard"));
        wm_mobile = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile"));
        wm_mobile_code = (EditText) findViewById(ResourceUtil.getId(this, "wm_mobile_code"));

        wm_changeto_idcard = (TextView) findViewById(ResourceUtil.getId(this, "wm_changeto_idcard"));
        wm_changeto_mobile = (TextView) findViewById(ResourceUtil.getId(this, "wm_changeto_mobile"));
        wm_get_mobilecode_time = (TextView) findViewById(ResourceUtil.getId(this, "wm_get_mobilecode_time"));
        wm_get_mobilecode = (Button) findViewById(ResourceUtil.getId(this, "wm_get_mobilecode"));
        wm_commit = (Button) findViewById(ResourceUtil.getId(this, "wm_commit"));


        // presenter already exists here because super.onCreate created it, so the type is set to 0
        // before any click.
        switchTab(0);

        wm_idcard_close.setOnClickListener(click_listener);
        wm_changeto_idcard.setOnClickListener(click_listener);
        wm_changeto_mobile.setOnClickListener(click_listener);
        wm_get_mobilecode.setOnClickListener(click_listener);
        wm_commit.setOnClickListener(click_listener);

        Intent intent = getIntent();
        // A missing src extra becomes 0 before it reaches the presenter's init.
        int src = intent.getIntExtra("src", 0);
        ((AccountVerifyPresenter) presenter).init(src);

        logger = new Statistics("WMCertActivity");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowManager wm = this.getWindowManager();
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();

        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Landscape) {
            // Landscape takes 80% of each display dimension; portrait takes 47% of the height and
            // 90% of the width, truncated by the int cast. For example, a 1080 x 1920 portrait
            // display gives 972 wide by 902 high.
            p.height = (int) (d.getHeight() * 0.8);
            p.width = (int) (d.getWidth() * 0.8);
        } else {
            p.height = (int) (d.getHeight() * 0.47);
            p.width = (int) (d.getWidth() * 0.9);
        }
        p.alpha = 1.0f;
        // The window is fully opaque, with a dim level of 0.5 for what lies behind it.
        p.dimAmount = 0.5f;
        getWindow().setAttributes(p);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press is not passed to Activity.onKeyDown, so back does not close this
        // screen; repeats and other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void showCloseButton() {
        wm_idcard_close.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideCloseButton() {
        wm_idcard_close.setVisibility(View.GONE);
    }

    @Override
    public final void showToast(String msg) {
        CommonUtils.showToast(msg);
    }

    @Override
    public final void showDialog(String msg) {
        CommonUtils.showDialog(this, msg);
    }

    @Override
    public final void showLoading(String msg) {
        CommonUtils.showLoading(this, msg);
    }

    @Override
    public final void hideLoading() {
        CommonUtils.hideLoading(this);
    }

    @Override
    public final void startCountdown() {
        // The first tick runs at once, taking count from 120 to 119 and showing the 120s label,
        // and the message starts the once-a-second loop. Expects count to be 120, since a second
        // call mid-countdown would start another loop on the same count.
        tickCountdown();
        handler.sendEmptyMessage(291);
    }

    @Override
    public final void close() {
        finish();
    }

    /**
     * Type 0 shows the mobile form and title, and any other value shows the ID card form. The
     * presenter's type is updated to match because the commit branch depends on it.
     */
    private void switchTab(int type) {
        if (type == 0) {
            String bindMobileTitle = this.getResources().getString(
                    ResourceUtil.getStringId(this, "wmIDCardMobileTitle"));
            wm_idcard_title.setText(bindMobileTitle);
            idcard_layout.setVisibility(View.GONE);
            mobile_layout.setVisibility(View.VISIBLE);
            ((AccountVerifyPresenter) presenter).setType(0);
        } else {
            String bindRealTitle = this.getResources().getString(
                    ResourceUtil.getStringId(this, "wmIDCardTitle"));
            wm_idcard_title.setText(bindRealTitle);
            idcard_layout.setVisibility(View.VISIBLE);
            mobile_layout.setVisibility(View.GONE);
            ((AccountVerifyPresenter) presenter).setType(1);
        }
    }

    /**
     * Advances one step and returns whether another tick should follow. At 120 it shows 120s and
     * goes to 119, then each call shows the value and decrements, from 119s down to 1s. The call
     * that finds 0 resets to 120, restores the send button and returns false.
     */
    private boolean tickCountdown() {
        boolean ifStart = true;

        if (count == 120) {
            --count;
            wm_get_mobilecode.setVisibility(View.GONE);
            wm_get_mobilecode_time.setText("倒计时120s");
            wm_get_mobilecode_time.setVisibility(View.VISIBLE);
        } else if (count == 0) {
            count = 120;

            wm_get_mobilecode.setVisibility(View.VISIBLE);
            wm_get_mobilecode_time.setVisibility(View.GONE);
            ifStart = false;
        } else {
            wm_get_mobilecode_time.setText("倒计时" + count + "s");
            --count;
        }
        return ifStart;
    }
}
