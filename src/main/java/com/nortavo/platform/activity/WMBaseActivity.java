/*
 * Base activity that owns a presenter and keeps the screen orientation within the SDK's configured
 * direction. onCreate builds the presenter, attaches this activity as its view, and enables a
 * sensor listener only when system auto-rotate is on. onDestroy disables the listener and detaches
 * the view, so subclasses must call both supers.
 */
package com.nortavo.platform.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.presenter.BasePresenter;

public abstract class WMBaseActivity<V, T extends BasePresenter<V>> extends Activity {

    protected OrientationListener orientationListener;
    public T presenter;
    protected Statistics logger;

    protected abstract T createPresenter();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        // Unchecked cast: the subclass must implement the view type V that its presenter expects.
        presenter.attachView((V) this);
        WMLog.logError("activity onCreate");
        orientationListener = new OrientationListener(this);
        // A missing setting counts as 0, and only the value 1 enables the listener.
        final int isAutoRotateOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (isAutoRotateOn == 1) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WMLog.logError("activity destory");
        orientationListener.disable();
        presenter.detachView();
    }

    final class OrientationListener extends OrientationEventListener {
        public OrientationListener(final Context context) {
            super(context);
        }

        @Override
        public final void onOrientationChanged(final int orientation) {
            // Prefers the requested orientation once one is set over the configuration's, so an
            // orientation already in effect is not requested again.
            int screenOrientation = getResources().getConfiguration().orientation;
            int screenNowOrientation = WMBaseActivity.this.getRequestedOrientation();
            if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != screenNowOrientation) {
                screenOrientation = screenNowOrientation;
            }
            // Angles are in degrees, or -1 when the device lies flat. For example, 270 with a
            // Landscape direction requests SCREEN_ORIENTATION_LANDSCAPE, while 270 with a Portrait
            // direction changes nothing.
            if (((orientation >= 0) && (orientation < 45)) || (orientation > 315)) {
                if ((WMPlatform.WMPlatformDirection.Portrait == SdkContext.getInstance().orientation) && (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
                    WMBaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if ((orientation > 225) && (orientation < 315)) {
                if ((WMPlatform.WMPlatformDirection.Landscape == SdkContext.getInstance().orientation) && (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
                    WMBaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if ((orientation > 45) && (orientation < 135)) {
                if ((WMPlatform.WMPlatformDirection.Landscape == SdkContext.getInstance().orientation) && (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
                    WMBaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                // This branch is reached for -1, exactly 45, 135 to 225 and exactly 315, but only
                // angles strictly between 135 and 225 can request reverse portrait.
                if ((orientation <= 135) || (orientation >= 225) || (WMPlatform.WMPlatformDirection.Portrait != SdkContext.getInstance().orientation) || (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
                    return;
                }
                WMBaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        // Each call pushes a default configuration, such as a font scale of 1, into the Resources
        // before returning them.
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
