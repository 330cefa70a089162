/*
 * Builds a bare screen of three buttons and wires them to the platform singleton. onCreate starts
 * initialization, and each tap then calls login, pay or the float panel and prints the callback to
 * standard output. Pay and the float panel depend on a completed login, because the platform
 * checks for a current user before acting.
 */
package com.nortavo.platform.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.WMLoginListener;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.model.WMUser;

/**
 * The example game's one screen: the host's part only. It starts the SDK and prints each callback.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Package-visible so that ExampleRun can read these fields and call performClick on them
     * directly.
     */
    Button loginButton, payButton, floatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        loginButton = addButton(layout, "登录");
        payButton = addButton(layout, "充值6元");
        floatButton = addButton(layout, "悬浮窗");
        setContentView(layout);

        // Must run before the login button is tapped. It stores the context, app id, key and
        // orientation that later calls read. Its listener fires only after the remote config
        // loads, or after the last retry fails.
        WMPlatform.getInstance().init(this, "1001", "example-app-key", WMPlatform.WMPlatformDirection.Landscape,
                new ConfigListener() {
                    public void onSuccess() {
                        System.out.println("[game] init: config loaded");
                    }

                    public void onFailure() {
                        System.out.println("[game] init: config failed");
                    }
                });
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The login screen is started from this activity. The listener is stored and is
                // called only after the platform's own post-login steps.
                WMPlatform.getInstance().login(ExampleGameActivity.this, new WMLoginListener() {
                    public void onLoginCompleted(WMUser user) {
                        System.out.println("[game] login: uid=" + user.getUserId() + " name=" + user.getUserName());
                    }
                });
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WMPayInfo payInfo = new WMPayInfo();
                payInfo.setAmount("6");
                payInfo.setDescription("60钻石");
                payInfo.setServerId("1");
                payInfo.setExtendInfo("role=1");
                // The millisecond timestamp gives each tap its own order id, unless two taps land
                // in the same millisecond.
                payInfo.setOrderId("game-" + System.currentTimeMillis());
                WMPlatform.getInstance().pay(ExampleGameActivity.this, payInfo, new WMPayListener() {
                    public void onPayCompleted() {
                        System.out.println("[game] pay: completed");
                    }

                    public void onPayFailed(WMError error) {
                        System.out.println("[game] pay: failed " + error);
                    }
                });
            }
        });
        floatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This does nothing unless a user is logged in and the stored context is an
                // Activity, yet the message below prints either way.
                WMPlatform.getInstance().showFloatPanel();
                System.out.println("[game] float panel shown");
            }
        });
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }
}
