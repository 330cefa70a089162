/*
 * Runs a sign-in screen made of six stacked LinearLayout panels: registration-type choice, mobile
 * registration, account registration, login, password reset and a second login form. showLayout
 * shows one panel at a time by hiding every panel in layoutMap, showing the named one, and pushing
 * its name onto layoutStack so that back buttons can return to the previous panel. onCreate looks
 * up views, wires the navigation listeners and asks the LoginPresenter2 presenter to load the last
 * user. The LoginView callbacks further down let the presenter pick the first panel (initParam),
 * fill fields, show dialogs, toasts or the account dropdown, and start SMS-code countdowns. The
 * countdowns run on countdownHandler, which re-posts itself about once a second until
 * tickCountdown reports that its counter has been reset.
 */
package com.nortavo.platform.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.LoginPresenter2;
import com.nortavo.platform.viewinterface.LoginView;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The activity acts as its own LoginView. The inherited presenter field is cast to LoginPresenter2
 * at each login-specific call, which matches the type createPresenter returns; any other presenter
 * type would fail at those casts.
 */
public class WMLoginActivity extends WMBaseActivity implements LoginView {

    /**
     * Its checked state is passed as the third argument of login, and clearAutoLogin unchecks it.
     * Tapping autoLoginText also toggles it.
     */
    CheckBox autoLoginCheckBox;
    CheckBox regMobileAgreementCheckBox;
    CheckBox regAccountAgreementCheckBox;

    EditText loginAccountEt;
    EditText loginPwdEt;

    EditText regMobileEt;
    EditText regMobilePwdEt;
    EditText regMobileCodeEt;

    EditText regAccountEt;
    EditText regAccountPwdEt;

    EditText findpwdMobileEt;
    EditText findpwdCodeEt;
    EditText findpwdPwdEt;

    EditText fologinAccountEt;
    EditText fologinPwdEt;

    /**
     * Maps a panel name to its panel. Every name passed to showLayout must be a key here, or
     * layoutMap.get returns null and setVisibility throws. The keys are put in onCreate.
     */
    private HashMap<String, LinearLayout> layoutMap = new HashMap<String, LinearLayout>();
    /**
     * History of shown panel names, with the current panel on top. showLayout pushes and
     * backListener pops. It starts empty and gets its first entry when initParam shows the
     * starting panel.
     */
    Stack<String> layoutStack = new Stack<String>();

    /**
     * Assigned in initParam, not onCreate. tickCountdown dereferences them, so a countdown must
     * not start before initParam has run.
     */
    private Button regMobileGetCodeBtn, findpwdGetCodeBtn;
    private TextView regMobileGetCodeTime, findpwdGetCodeTime;
    /**
     * A value of 120 means the countdown is idle or just starting. tickCountdown counts each one
     * down to 0 and then sets it back to 120, so the two counters are independent and each can be
     * restarted after it finishes.
     */
    private int regCountdown = 120;
    private int findpassCountdown = 120;

    private TextView autoLoginText;
    private PopupWindow accountPopup;

    /**
     * Called by the base activity to create the presenter. The LoginPresenter2 type returned here
     * is what every cast in this class depends on.
     */
    @Override
    protected final BasePresenter createPresenter() {
        return new LoginPresenter2();
    }

    /**
     * Drives both SMS-code countdowns on the main thread. Each message schedules one tick a second
     * later. The tick re-sends the same message only while tickCountdown returns true, so the loop
     * stops when the counter resets. onDestroy clears all pending messages and runnables.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 291 ticks the registration countdown and 292 the password-reset one.
                // Both cases do the same thing and differ only in the key passed to tickCountdown.
                case 291:
                    countdownHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (tickCountdown("reg")) {
                                countdownHandler.sendEmptyMessage(291);
                            }
                        }
                    }, 1000);
                    break;
                case 292:
                    countdownHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (tickCountdown("findpass")) {
                                countdownHandler.sendEmptyMessage(292);
                            }
                        }
                    }, 1000);
                    break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // 关闭后停止倒计时
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view and resource is looked up by name through ResourceUtil rather than through
        // generated ids, so the names used here must match the layout and resource files.
        setContentView(ResourceUtil.getLayoutId(this, "wm_activity_login"));
        LinearLayout regTypeChooseLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "reg_type_choose_layout"));
        // These keys are the panel names used by showLayout, initParam, onLayoutSwitch and the
        // navigation listeners.
        layoutMap.put("reg_type", regTypeChooseLayout);
        LinearLayout mobileRegLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "mobile_reg_layout"));
        layoutMap.put("mobile_reg", mobileRegLayout);
        LinearLayout accountRegLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "account_reg_layout"));
        layoutMap.put("account_reg", accountRegLayout);
        LinearLayout loginLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "login_layout"));
        layoutMap.put("login", loginLayout);
        LinearLayout findpwdLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "findpwd_layout"));
        layoutMap.put("findpass", findpwdLayout);
        LinearLayout fologinLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "fologin_layout"));
        layoutMap.put("fologin", fologinLayout);

        // The SDK version text is built once from a format string resource and then copied into
        // each panel's version label.
        String version = String.format(getResources().getString(ResourceUtil.getStringId(this, "wmSDKVersion")),
                "1.1.3");

        // i runs from 1 to 6, setting version_tx_1 through version_tx_6, one label per panel. A
        // missing label id would make findViewById return null here.
        for (int i = 1; i < 7; i++) {
            ((TextView) findViewById(ResourceUtil.getId(this, "version_tx_" + i))).setText(version);
        }
        // The notice is read as a raw string and rendered with Html.fromHtml when the
        // account-registration notice view is filled, so markup in the resource is shown
        // formatted.
        String accountRegNotice = getResources().getString(ResourceUtil.getStringId(this, "wmAccountRegNotice"));
        loginAccountEt = (EditText) findViewById(ResourceUtil.getId(this, "login_account_et"));
        loginPwdEt = (EditText) findViewById(ResourceUtil.getId(this, "login_pwd_et"));
        autoLoginText = (TextView) findViewById(ResourceUtil.getId(this, "auto_login_text"));
        autoLoginCheckBox = (CheckBox) findViewById(ResourceUtil.getId(this, "auto_login_checkbox"));
        TextView forgetpwdView = (TextView) findViewById(ResourceUtil.getId(this, "login_forgetpwd"));
        TextView accountRegView = (TextView) findViewById(ResourceUtil.getId(this, "login_accountreg_btn"));
        TextView mobileRegView = (TextView) findViewById(ResourceUtil.getId(this, "login_mobilereg_btn"));
        TextView fologinView = (TextView) findViewById(ResourceUtil.getId(this, "login_fouserlogin_btn"));
        LinearLayout chooseAccountLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "reg_type_choose_account"));
        TextView chooseMobileView = (TextView) findViewById(ResourceUtil.getId(this, "reg_type_choose_mobile"));
        TextView chooseLoginView = (TextView) findViewById(ResourceUtil.getId(this, "reg_type_choose_login"));
        regMobileEt = (EditText) findViewById(ResourceUtil.getId(this, "reg_mobile_et"));
        regMobilePwdEt = (EditText) findViewById(ResourceUtil.getId(this, "reg_mobile_pwd_et"));
        regMobileCodeEt = (EditText) findViewById(ResourceUtil.getId(this, "reg_mobile_code_et"));
        regMobileAgreementCheckBox = (CheckBox) findViewById(ResourceUtil
                .getId(this, "reg_mobile_agreement_checkbox"));
        TextView regMobileAgreementTxt = (TextView) findViewById(ResourceUtil.getId(this, "reg_mobile_agreement_txt"));
        TextView regMobileAgreementDetail = (TextView) findViewById(ResourceUtil.getId(this,
                "reg_mobile_agreement_detail"));
        ImageView mobileRegBack = (ImageView) findViewById(ResourceUtil.getId(this, "mobile_reg_back"));
        regAccountEt = (EditText) findViewById(ResourceUtil.getId(this, "reg_account_et"));
        regAccountPwdEt = (EditText) findViewById(ResourceUtil.getId(this, "reg_account_pwd_et"));
        regAccountAgreementCheckBox = (CheckBox) findViewById(ResourceUtil.getId(this,
                "reg_account_agreement_checkbox"));
        TextView regAccountAgreementTxt = (TextView) findViewById(ResourceUtil
                .getId(this, "reg_account_agreement_txt"));
        TextView regAccountAgreementDetail = (TextView) findViewById(ResourceUtil.getId(this,
                "reg_account_agreement_detail"));
        ImageView accountRegBack = (ImageView) findViewById(ResourceUtil.getId(this, "account_reg_back"));
        ((TextView) findViewById(ResourceUtil.getId(this, "account_reg_notice"))).setText(Html.fromHtml(accountRegNotice));

        findpwdMobileEt = (EditText) findViewById(ResourceUtil.getId(this, "findpwd_mobile_et"));
        findpwdPwdEt = (EditText) findViewById(ResourceUtil.getId(this, "findpwd_pwd_et"));
        findpwdCodeEt = (EditText) findViewById(ResourceUtil.getId(this, "findpwd_code_et"));
        ImageView findpwdBack = (ImageView) findViewById(ResourceUtil.getId(this, "findpwd_back"));

        fologinAccountEt = (EditText) findViewById(ResourceUtil.getId(this, "fologin_account_et"));
        fologinPwdEt = (EditText) findViewById(ResourceUtil.getId(this, "fologin_pwd_et"));
        TextView fologinBackBtn = (TextView) findViewById(ResourceUtil.getId(this, "fologin_back_btn"));

        // Each of these forward listeners calls showLayout, which pushes a new entry onto
        // layoutStack, so one panel change means one later back step.
        OnClickListener showLoginListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLayout("login");
            }
        };
        OnClickListener showMobileRegListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLayout("mobile_reg");
            }
        };
        OnClickListener showAccountRegListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLayout("account_reg");
            }
        };
        OnClickListener showFindpassListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLayout("findpass");
            }
        };
        OnClickListener showFologinListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                showLayout("fologin");
            }
        };
        // Drops the current panel and shows whichever name is now on top. With only one entry,
        // peek throws EmptyStackException; the exception is reported, currentLayout stays empty
        // and the visible panel does not change. With an empty stack, pop throws in the same way.
        final OnClickListener backListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                String currentLayout = "";
                try {
                    layoutStack.pop();
                    currentLayout = layoutStack.peek();
                } catch (EmptyStackException e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
                // An empty name means the stack had nothing to go back to, so showLayout is
                // skipped rather than called with a key missing from layoutMap.
                if (!"".equals(currentLayout)) {
                    showLayout(currentLayout);
                }
            }
        };
        // Opens the agreement page in WMWebViewActivity, passing the address as the "url" extra.
        // Both agreement-detail links share this listener.
        OnClickListener openAgreementListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent in = new Intent(WMLoginActivity.this, WMWebViewActivity.class);
                in.putExtra("url", "http://login.platform.example/reg/agreement/");
                startActivity(in);
            }
        };
        // Lets a tap on the agreement text flip the checkbox, so the whole label works as a hit
        // target. The account and auto-login toggles follow the same pattern.
        OnClickListener toggleMobileAgreementListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (regMobileAgreementCheckBox.isChecked()) {
                    regMobileAgreementCheckBox.setChecked(false);
                } else {
                    regMobileAgreementCheckBox.setChecked(true);
                }
            }
        };
        OnClickListener toggleAccountAgreementListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (regAccountAgreementCheckBox.isChecked()) {
                    regAccountAgreementCheckBox.setChecked(false);
                } else {
                    regAccountAgreementCheckBox.setChecked(true);
                }
            }
        };

        // The width is stored as a dimension resource but read back as text and parsed by hand.
        // For example "24dip" splits into "24" and parses to 24.0. The parse only works if the
        // text contains the "dip" unit; otherwise parseFloat gets an unexpected token and throws.
        String regAgreementCheckboxWidthStr = getResources().getString(
                ResourceUtil.getDimenId(this, "wmLoginRegAgreementCheckboaxWidth"));
        String[] regSize = regAgreementCheckboxWidthStr.split("dip");
        float regAgreementCheckboxWidth = Float.parseFloat(regSize[0]);
        String autoLoginCheckboxWidthStr = getResources().getString(
                ResourceUtil.getDimenId(this, "wmLoginAutoLoginCheckboaxWidth"));
        String[] autoLoginSize = autoLoginCheckboxWidthStr.split("dip");
        float autoLoginCheckboxWidth = Float.parseFloat(autoLoginSize[0]);

        Drawable mobileCheckDrawable = getResources().getDrawable(
                ResourceUtil.getDrawableId(this, "wm_checkbox_select"));
        // Bounds start at (1,1) and end at the converted width, so the drawn square is one pixel
        // smaller than the width on each axis. For example, 20dip at density 2.0 gives 40px, and
        // the bounds span 39px.
        mobileCheckDrawable.setBounds(1, 1, dipToPx(regAgreementCheckboxWidth),
                dipToPx(regAgreementCheckboxWidth));
        // The check image is set as the top compound drawable, with a separate Drawable instance
        // for each checkbox, so the three checkboxes can hold their states independently.
        regMobileAgreementCheckBox.setCompoundDrawables(null, mobileCheckDrawable, null, null);

        Drawable accountCheckDrawable = getResources().getDrawable(
                ResourceUtil.getDrawableId(this, "wm_checkbox_select"));
        accountCheckDrawable.setBounds(1, 1, dipToPx(regAgreementCheckboxWidth),
                dipToPx(regAgreementCheckboxWidth));
        regAccountAgreementCheckBox.setCompoundDrawables(null, accountCheckDrawable, null, null);

        regMobileAgreementTxt.setOnClickListener(toggleMobileAgreementListener);
        regAccountAgreementTxt.setOnClickListener(toggleAccountAgreementListener);
        regMobileAgreementDetail.setOnClickListener(openAgreementListener);
        regAccountAgreementDetail.setOnClickListener(openAgreementListener);

        // The auto-login checkbox gets its own width resource but the same drawable, sized the
        // same way as the agreement checkboxes.
        Drawable checkDrawable = getResources().getDrawable(ResourceUtil.getDrawableId(this, "wm_checkbox_select"));
        checkDrawable.setBounds(1, 1, dipToPx(autoLoginCheckboxWidth), dipToPx(autoLoginCheckboxWidth));
        autoLoginCheckBox.setCompoundDrawables(null, checkDrawable, null, null);
        autoLoginText.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (autoLoginCheckBox.isChecked()) {
                    autoLoginCheckBox.setChecked(false);
                } else {
                    autoLoginCheckBox.setChecked(true);
                }
            }
        });

        // Binds the navigation links. mobileRegView and chooseMobileView share one listener, as do
        // accountRegView and chooseAccountLayout. The four back controls share backListener.
        forgetpwdView.setOnClickListener(showFindpassListener);
        accountRegView.setOnClickListener(showAccountRegListener);
        mobileRegView.setOnClickListener(showMobileRegListener);
        chooseMobileView.setOnClickListener(showMobileRegListener);
        chooseAccountLayout.setOnClickListener(showAccountRegListener);
        chooseLoginView.setOnClickListener(showLoginListener);
        mobileRegBack.setOnClickListener(backListener);
        accountRegBack.setOnClickListener(backListener);
        findpwdBack.setOnClickListener(backListener);

        fologinView.setOnClickListener(showFologinListener);
        fologinBackBtn.setOnClickListener(backListener);

        // logger must be set before anything calls showLayout, because showLayout reports a stat
        // through it. The presenter is asked to load the last user only after this point.
        SocketManager.getInstance().reportOnline();
        logger = new Statistics("WMLoginActivity");

        ((LoginPresenter2)presenter).loadLastUser();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    /**
     * The decor view size is read once the window gains focus; in onCreate no layout pass has run
     * yet, so the sizes would still be zero. The size is sent to the presenter again each time
     * focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            int width = decorView.getWidth();
            int height = decorView.getHeight();
            ((LoginPresenter2)presenter).setSize(width, height);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A first press of the back key returns false without calling super, so the default back
     * handling in the superclass onKeyDown does not run for it. Repeats and all other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 15dip at density
     * 1.5 is 22.5 + 0.5 = 23.0, which gives 23.
     */
    private int dipToPx(float dip) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        float density = m.density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Pushes the name even when it equals the current top, hides every panel in layoutMap, and
     * then shows only the named one. The order matters: showing first and then hiding everything
     * would leave no panel visible.
     */
    final void showLayout(String currentLayoutName) {
        layoutStack.push(currentLayoutName);
        Iterator<Map.Entry<String, LinearLayout>> iter = layoutMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, LinearLayout> element = iter.next();
            LinearLayout layout = element.getValue();
            layout.setVisibility(LinearLayout.GONE);
        }
        layoutMap.get(currentLayoutName).setVisibility(LinearLayout.VISIBLE);
        // Each panel view is reported as a separate stat named activity_view_ followed by the
        // panel key.
        logger.reportStat("activity_view_" + currentLayoutName);
    }

    /**
     * Advances the countdown named by layout ("reg" or "findpass") by one step and returns whether
     * another tick is needed. Trace: at 120 it hides the button, shows "120s" and drops to 119.
     * The following ticks show 119 down to 1. At 0 it restores the button, hides the timer, resets
     * to 120 and returns false. Any other key returns false without touching the views.
     */
    private boolean tickCountdown(String layout) {
        if ("reg".equals(layout)) {
            // The first step swaps the get-code button for the timer text. The later steps only
            // update the text.
            if (regCountdown == 120) {
                regCountdown--;
                regMobileGetCodeBtn.setVisibility(Button.GONE);
                regMobileGetCodeTime.setText("倒计时120s");
                regMobileGetCodeTime.setVisibility(Button.VISIBLE);
                return true;
            }
            // This reset returns the counter to its idle value, so the next startCountdown starts
            // again from 120.
            if (regCountdown == 0) {
                regCountdown = 120;
                regMobileGetCodeBtn.setVisibility(Button.VISIBLE);
                regMobileGetCodeTime.setVisibility(Button.GONE);
                return false;
            }
            // The text shows the current value before the decrement, so the label runs 119, 118,
            // ... 1 after the initial 120.
            regMobileGetCodeTime.setText("倒计时" + regCountdown + "s");
            regCountdown--;
            return true;
        } else if ("findpass".equals(layout)) {
            if (findpassCountdown == 120) {
                findpassCountdown--;
                findpwdGetCodeBtn.setVisibility(Button.GONE);
                findpwdGetCodeTime.setText("倒计时120s");
                findpwdGetCodeTime.setVisibility(Button.VISIBLE);
                return true;
            }
            if (findpassCountdown == 0) {
                findpassCountdown = 120;
                findpwdGetCodeBtn.setVisibility(Button.VISIBLE);
                findpwdGetCodeTime.setVisibility(Button.GONE);
                return false;
            }
            findpwdGetCodeTime.setText("倒计时" + findpassCountdown + "s");
            findpassCountdown--;
            return true;
        }
        return false;
    }

    /**
     * Picks the starting panel from isFirst, pre-fills the login fields from oldDBUser when one
     * exists, and binds the submit buttons and the countdown views. Until it runs, the login,
     * register, get-code and reset buttons have no click listeners, and the countdown fields are
     * null.
     */
    @Override
    public final void initParam(boolean isFirst, DbUser oldDBUser) {
        WMLog.logError("_initParam isFirst:" + isFirst);
        if (isFirst) {
            // 注册类型选择界面
            showLayout("reg_type");
        } else {
            // 登录界面
            showLayout("login");
        }
        if (oldDBUser != null) {
            loginAccountEt.setText(oldDBUser.userName);
            // The password box is filled with "save" followed by the stored user id, not with a
            // password. The login button sends this text to the presenter unchanged.
            loginPwdEt.setText("save" + oldDBUser.userId);
        }
        // The arrow button asks the presenter to rebuild the saved-account list. The presenter
        // then answers through showAccountDropdown.
        ImageView arrowView = (ImageView) findViewById(ResourceUtil.getId(this, "login_arrow_btn"));
        Button loginButton = (Button) findViewById(ResourceUtil.getId(this, "login_commit"));
        // 绑定下拉框
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((LoginPresenter2)presenter).refreshAccountList(WMLoginActivity.this);
            }
        });
        // 登录按钮
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).login(loginAccountEt.getText().toString().trim(), loginPwdEt.getText()
                            .toString().trim(), autoLoginCheckBox.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        // 设置账号注册初始数据
        regAccountEt.setText(CommonUtils.randomAccountName());
        // Both registration fields start with values generated by CommonUtils. The user can submit
        // them as they are or edit them.
        regAccountPwdEt.setText(CommonUtils.randomPassword());
        // Each of these touch listeners returns false, so the touch is not consumed and the field
        // handles focus and the cursor as usual.
        regAccountPwdEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 注册按钮
        Button regAccountBtn = (Button) findViewById(ResourceUtil.getId(this, "reg_account_commit"));
        regAccountBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).register(regAccountEt.getText().toString().trim(), regAccountPwdEt
                            .getText().toString().trim(), regAccountAgreementCheckBox.isChecked(), WMLoginActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        regMobileEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        regMobilePwdEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        regMobileCodeEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // These views are looked up here, not in onCreate, which is why tickCountdown depends on
        // initParam having run. The button starts visible and the timer hidden, matching an idle
        // counter of 120.
        regMobileGetCodeBtn = (Button) findViewById(ResourceUtil.getId(this, "reg_mobile_get_code"));
        regMobileGetCodeTime = (TextView) findViewById(ResourceUtil.getId(this, "reg_mobile_get_code_time"));
        Button regMobileRegBtn = (Button) findViewById(ResourceUtil.getId(this, "reg_mobile_commit"));
        regMobileGetCodeBtn.setVisibility(Button.VISIBLE);
        regMobileGetCodeTime.setVisibility(Button.GONE);
        // The "reg" tag tells the presenter which flow the code is for. The same string is later
        // passed back to startCountdown to pick the registration countdown.
        regMobileGetCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).sendSmsCode(regMobileEt.getText().toString().trim(), "reg");
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        regMobileRegBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // All field values are trimmed before they reach the presenter, so leading or
                // trailing spaces never reach registration or login. The same holds for every
                // submit handler here.
                try {
                    ((LoginPresenter2)presenter).registerByMobile(regMobileEt.getText().toString().trim(),
                                            regMobilePwdEt.getText().toString().trim(),
                                            regMobileCodeEt.getText().toString().trim(),
                                            regMobileAgreementCheckBox.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        findpwdMobileEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        findpwdCodeEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        findpwdPwdEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        findpwdGetCodeBtn = (Button) findViewById(ResourceUtil.getId(this, "findpwd_get_code"));
        findpwdGetCodeTime = (TextView) findViewById(ResourceUtil.getId(this, "findpwd_get_code_time"));
        findpwdGetCodeBtn.setVisibility(Button.VISIBLE);
        findpwdGetCodeTime.setVisibility(Button.GONE);
        Button findpwdCommitButton = (Button) findViewById(ResourceUtil.getId(this, "findpwd_commit"));
        // Same flow as the registration code button, tagged "findpass" so that the presenter can
        // start the password-reset countdown.
        findpwdGetCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).sendSmsCode(findpwdMobileEt.getText().toString().trim(), "findpass");
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        findpwdCommitButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).resetPassword(findpwdMobileEt.getText().toString().trim(),
                            findpwdCodeEt.getText().toString().trim(), findpwdPwdEt.getText().toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
        // Submits the second login form's account and password through loginWithPassword,
        // separately from the main login and its auto-login flag.
        Button fologinCommitButton = (Button) findViewById(ResourceUtil.getId(this, "fologin_commit"));
        fologinCommitButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    ((LoginPresenter2)presenter).loginWithPassword(fologinAccountEt.getText().toString().trim(), fologinPwdEt
                            .getText().toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionReporter.reportException(e);
                }
            }
        });
    }

    /**
     * Builds a new ListView and PopupWindow on every call and stores the popup in accountPopup,
     * which fillAccount and the row delete buttons later dismiss. With clicked false, the popup is
     * built but not shown.
     */
    @Override
    public final void showAccountDropdown(List<HashMap<String, Object>> items, boolean clicked) {
        AccountAdapter adapter = new AccountAdapter(
                WMLoginActivity.this,
                items,
                ResourceUtil.getLayoutId(this, "wm_dropdown_item"),
                new String[] { "name", "drawable" },
                new int[] { ResourceUtil.getId(this, "textview"),
                        ResourceUtil.getId(this, "delete") });
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(ResourceUtil.getColorId(this, "PopViewDividerColor")));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The popup is as wide as the account field and wraps its height to the list. It is
        // focusable and closes on an outside touch.
        accountPopup = new PopupWindow(listView, loginAccountEt.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT,
                true);
        accountPopup.setFocusable(true);
        accountPopup.setOutsideTouchable(true);
        accountPopup.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(this, "wm_popview_bg")));
        if (clicked) {
            if (!accountPopup.isShowing()) {
                accountPopup.showAsDropDown(loginAccountEt);
            } else {
                accountPopup.dismiss();
            }
        }
    }

    /**
     * Caches a recycled row's two child views in the row's tag, so getView does not repeat
     * findViewById lookups.
     */
    final class ViewHolder {
        private TextView accountText;
        private ImageButton deleteButton;
    }

    /**
     * Feeds the account popup. Row count and row text come from the list it was given, read
     * through each entry's "name" key.
     */
    final class AccountAdapter extends SimpleAdapter {
        private List<HashMap<String, Object>> accountList;

        public AccountAdapter(Context context, List<HashMap<String, Object>> items, int resource, String[] from,
                int[] to) {
            super(context, items, resource, from, to);
            accountList = items;
        }

        @Override
        public final int getCount() {
            return accountList.size();
        }

        @Override
        public final Object getItem(int position) {
            // Returns the position rather than the account map. Nothing in this class reads items
            // through getItem.
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no recycled view, then rebinds the text and both click
         * listeners on every call, so a recycled row always acts on its current position.
         */
        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(WMLoginActivity.this).inflate(
                        ResourceUtil.getLayoutId(WMLoginActivity.this, "wm_dropdown_item"), null);
                holder.deleteButton = (ImageButton) convertView.findViewById(ResourceUtil.getId(WMLoginActivity.this,
                        "delete"));
                holder.accountText = (TextView) convertView.findViewById(ResourceUtil.getId(WMLoginActivity.this,
                        "textview"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.accountText.setText(accountList.get(position).get("name").toString());
            holder.accountText.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View item) {
                    // The account name is read back from the tapped TextView and passed to the
                    // presenter, which fills the login fields through fillAccount.
                    String userName = (String) ((TextView) item).getText();
                    ((LoginPresenter2)presenter).fillSavedAccount(userName);
                }
            });
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The popup is dismissed before the presenter is asked to delete the account.
                    // Any failure in deleteAccount is reported and does not reach the list.
                    accountPopup.dismiss();
                    String userName = accountList.get(position).get("name").toString();
                    try {
                        ((LoginPresenter2)presenter).deleteAccount(userName, WMLoginActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionReporter.reportException(e);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Called by the presenter to put an account into the login fields. closeMenu is true when the
     * choice came from the dropdown, so its popup is dismissed.
     */
    @Override
    public final void fillAccount(String userName, String password, boolean closeMenu) {
        loginAccountEt.setText(userName);
        loginPwdEt.setText(password);
        if (closeMenu) {
            accountPopup.dismiss();
        }
    }

    /**
     * Confirming the dialog tells the presenter that login is complete and then finishes the
     * activity, so any error shown this way ends the screen.
     */
    @Override
    public final void showErrorDialog(final String msg) {
        CommonUtils.showAlertDialog(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((LoginPresenter2)presenter).notifyLoginCompleted();
                WMLoginActivity.this.finish();
            }
        });
    }

    /**
     * Shows the first countdown value at once, then hands later ticks to countdownHandler, which
     * makes the next tick about one second later.
     */
    @Override
    public final void startCountdown(String layout) {
        // go 第一个周期
        tickCountdown(layout);
        // Message 291 continues the registration countdown; any other layout value starts 292, the
        // password-reset loop.
        if ("reg" == layout) {
            countdownHandler.sendEmptyMessage(291);
        } else {
            countdownHandler.sendEmptyMessage(292);
        }
    }

    /**
     * Only a request for the login panel switches panels; other targets are ignored. The switch
     * goes through showLayout, so it adds a back-stack entry and a view stat.
     */
    @Override
    public final void onLayoutSwitch(String to) {
        if ("login" == to) {
            showLayout(to);
        }
    }

    /**
     * Only the checkbox is unchecked here. Any stored auto-login setting is left to the presenter.
     */
    @Override
    public final void clearAutoLogin() {
        autoLoginCheckBox.setChecked(false);
    }

    /**
     * The remaining callbacks pass the presenter's requests straight to CommonUtils or to finish,
     * with this activity as the context where one is needed.
     */
    @Override
    public final void showToast(String msg) {
        CommonUtils.showToast(this, msg);
    }

    @Override
    public final void hideLoading() {
        CommonUtils.hideLoading(this);
    }

    @Override
    public final void showTip(String msg) {
        CommonUtils.showTip(msg);
    }

    /**
     * Closes the screen without notifying the presenter, unlike the error-dialog path, which calls
     * notifyLoginCompleted before finishing.
     */
    @Override
    public final void exitPage() {
        finish();
    }
}
