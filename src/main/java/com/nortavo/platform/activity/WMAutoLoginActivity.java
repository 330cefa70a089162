/*
 * Shows the locally saved account in a window pinned near the top of the screen, and asks the
 * LoginPresenter to log in automatically three seconds after the name is shown. onCreate inflates
 * the layout, wires the change-account button and asks the presenter for the local account.
 * showAccount, openLogin, close and showMessage are the AutoLoginView methods the presenter can
 * drive. Choosing another account turns auto-login off and hands over to WMLoginActivity.
 */
package com.nortavo.platform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.LoginPresenter;
import com.nortavo.platform.viewinterface.AutoLoginView;

public class WMAutoLoginActivity extends WMBaseActivity implements AutoLoginView {
    private final Handler handler = new Handler();

    private TextView accountView;

    @Override
    protected final BasePresenter createPresenter() {
        // Every cast of presenter to LoginPresenter in this class depends on this return type.
        return new LoginPresenter();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "wm_activity_auto_login"));
        accountView = (TextView) findViewById(ResourceUtil.getId(this, "accountShow"));
        findViewById(ResourceUtil.getId(this, "changeAccount")).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                ((LoginPresenter) presenter).setAutoLogin(false);
                openLogin(false);
            }
        });
        try {
            ((LoginPresenter) presenter).queryLocalAccount();
        } catch (final Exception e) {
            // A failed query is only printed, so onCreate still completes with an empty account
            // view.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // Anchors the window to the top centre, and y pushes it 50 pixels down from the top edge.
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = 50;
        getWindowManager().updateViewLayout(view, lp);

    }

    @Override
    public final void openLogin(final boolean isFirst) {
        // Starts the login screen from the SDK's stored context rather than this activity, then
        // finishes this one.
        final Intent intent = new Intent(SdkContext.getInstance().mContext, WMLoginActivity.class);
        intent.putExtra("isFirst", isFirst);
        SdkContext.getInstance().mContext.startActivity(intent);
        finish();
    }

    @Override
    public final void showAccount(String userName) {
        accountView.setText(userName);
        // autoLogin runs 3000 ms after the name is set, and the change-account button still works
        // during that window.
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ((LoginPresenter) presenter).autoLogin();
                }
            }, 3000);
        } catch (final Exception ex) {
            ExceptionReporter.reportException(ex);
        }
    }

    @Override
    public final void close() {
        finish();
    }

    @Override
    public final void showMessage(String msg) {
        CommonUtils.showToast(msg);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) skips Activity.onKeyDown, so default back handling
        // does not start; repeats and other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
