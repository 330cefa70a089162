/*
 * Customer-service screen. It picks a landscape or portrait layout, then fills phone, QQ and
 * WeChat contacts and two tip lines from SdkContext's session data. The message entry only opens
 * an informational dialog whose button dismisses it.
 */
package com.nortavo.platform.activity.Float;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.presenter.Float.KeFuPresenter;

public class WMFloatKeFuActivity extends WMFloatBaseActivity {
	@Override
    protected final BasePresenter createPresenter() {
        return new KeFuPresenter();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setTitle(int resId) {
    	super.setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate, because the base class inflates layoutName there. Portrait
    	// overrides it with its own variant.
    	layoutName = "wm_activity_float_kefu";
        if (SdkContext.getInstance().orientation == WMPlatform.WMPlatformDirection.Portrait) {
            layoutName = "wm_activity_float_kefu_portrait";
        }
        super.onCreate(savedInstanceState);
        setTitle("客服");
        TextView tel = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_tel"));
        TextView qq = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_qq"));
        TextView wechat = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_wechat"));
        TextView message = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_message"));
        TextView content1 = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_content1"));
        TextView content2 = (TextView) findViewById(ResourceUtil.getId(this, "wm_kefu_content2"));

        // Session values are read once at creation. Later changes to the session appear only when
        // the screen is created again.
        String telString = SdkContext.getInstance().sessionData.getKefuMobile();
        String qqString = SdkContext.getInstance().sessionData.getKefuQq();
        String wechatString = SdkContext.getInstance().sessionData.getKefuWechat();
        String content1String = SdkContext.getInstance().sessionData.getTips1();
        String content2String = SdkContext.getInstance().sessionData.getTips2();

        tel.setText(telString);
        qq.setText(qqString);
        wechat.setText(wechatString);
        content1.setText(content1String);
        content2.setText(content2String);
        // Messaging is not offered. Tapping shows a notice dialog, and its button just dismisses
        // it.
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                CommonUtils.showDialog(WMFloatKeFuActivity.this, "提示", "建设中，近期开放！", listener);
            }
        });
    }
}
