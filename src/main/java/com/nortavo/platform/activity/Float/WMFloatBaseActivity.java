/*
 * Shows a floating, dialog-sized screen whose layout resource is named by layoutName. onCreate
 * inflates that layout, wires the title bar's back image to closeActivity and reports an
 * "activity_view" statistic keyed by the layout name. onAttachedToWindow then sizes the window as
 * a fraction of the display, depending on the SDK orientation. Subclasses must assign layoutName
 * before calling super.onCreate, because it is read there.
 */
package com.nortavo.platform.activity.Float;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavo.platform.activity.WMBaseActivity;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.presenter.BasePresenter;

/**
 * 浮点通用布局。 子类重写 layoutName 则可在布局上添加自己的布局。
 */
abstract class WMFloatBaseActivity<V, T extends BasePresenter<V>> extends WMBaseActivity<V, T> {
    /**
     * Default layout, used only when a subclass leaves it unchanged before super.onCreate.
     */
    protected String layoutName = "wm_activity_float_kefu";
    protected ImageView backImage;
    protected TextView titleView;
    protected Statistics statistics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, layoutName));
        backImage = (ImageView) findViewById(ResourceUtil.getId(this, "wm_title_back"));
        titleView = (TextView) findViewById(ResourceUtil.getId(this, "wm_title_name"));
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Created after layoutName is final, so each screen's statistics are keyed by its own
        // layout name.
        statistics = new Statistics(layoutName);
        statistics.reportStat("activity_view");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // Example: portrait 1080x1920 gives width 972 and height 1632; landscape 1920x1080 gives
        // width 1536 and height 864.
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            p.height = (int) (d.getHeight() * 0.85); // 高度设置为屏幕的0.85
            p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        } else {
            p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
            p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        }
        p.alpha = 1.0f; // 设置本身透明度
        // Zero dim leaves whatever is behind the floating window undarkened.
        p.dimAmount = 0.0f; // 设置黑暗度
        getWindow().setAttributes(p); // 设置生效
    }

    /**
     * Valid only after onCreate, which looks up titleView.
     */
    protected final void setTitle(String str) {
        titleView.setText(str);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Back-image handler; subclasses can override it to change what closing means.
     */
    protected void closeActivity() {
        finish();
    }
}
