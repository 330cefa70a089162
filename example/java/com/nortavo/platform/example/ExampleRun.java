/*
 * Drives the example game end to end under Robolectric. It starts two local servers, points the
 * primary config URL at one of them and creates the game activity. It then replays a login through
 * account registration, a pay attempt that is backed out of, and a float panel tap. open follows
 * the last started intent into a new activity, click finds a view by resource name, and waitFor
 * pumps the main looper so queued callbacks and replies are delivered between steps.
 */
package com.nortavo.platform.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.stubserver.PlatformServer;
import com.nortavo.platform.stubserver.PresenceServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the example game under Robolectric against the stand-in servers, playing the player's part
 * (taps on the SDK's screens) and printing what comes back. Not part of the test suite: run it with
 * mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void playTheGame() throws Exception {
        // Binding port 0 gets a free port. Its number is kept and the socket is closed so that
        // PresenceServer can bind that same port.
        ServerSocket probe = new ServerSocket(0);
        PresenceServer presence = new PresenceServer(probe.getLocalPort());
        probe.close();
        presence.start();
        PlatformServer server = new PlatformServer(0);
        // The presence server's URL is handed over before start, so it is in place before any
        // config request arrives.
        server.setSocketUrl(presence.url());
        server.start();
        // Must be set before the activity is built, because init reads primaryConfigUrl on its
        // first load attempt.
        SdkConfig.primaryConfigUrl = server.configUrl();

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(3000);

        System.out.println("[player] taps 登录, picks account registration and submits the generated account");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.loginButton.performClick();
        // login starts an activity rather than showing a view, so that activity must be built from
        // the recorded intent before its views can be clicked.
        Activity login = open(game);
        click(login, "reg_type_choose_account");
        click(login, "reg_account_commit");
        waitFor(3000);
        // Reads the most recent dialog shown during the wait and dismisses it with its positive
        // button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("[player] reads: " + shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(500);

        System.out.println("[player] taps 充值6元, picks alipay and taps next");
        game.payButton.performClick();
        // pay shows a loading dialog and waits for the pay-control reply before it starts the pay
        // screen, so this wait must come before open.
        waitFor(2000);
        Activity pay = open(game);
        // Each click names the landscape id and then the portrait id; whichever the loaded layout
        // contains is clicked.
        click(pay, "wmpbtn_alipay", "wmpbtn_alipay_portrait");
        click(pay, "btn_pay_next", "btn_pay_next_portrait");
        waitFor(3000);
        System.out.println("[player] the alipay stand-in never pays; taps back and confirms quitting");
        click(pay, "pay_back", "pay_back_portrait");
        // After the back tap, the latest dialog is the quit prompt, so its positive button
        // confirms leaving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(500);

        game.floatButton.performClick();
        presence.stop();
        server.stop();
    }

    /**
     * Takes the next intent the given activity started and builds, creates and resumes an activity
     * of that class. The same intent is passed so its extras reach the new screen. If nothing was
     * started, the intent is null and getComponent fails.
     */
    private static Activity open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println("[player] screen opened: " + intent.getComponent().getShortClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tries each name in order and clicks the first view found. An unknown name gives id 0, and
     * findViewById then returns null. If no name matches, the error reports only the first name.
     */
    private static void click(Activity activity, String... names) {
        for (String name : names) {
            View view = activity.findViewById(ResourceUtil.getId(activity, name));
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalStateException("no view " + names[0]);
    }

    /**
     * Uses real time rather than a fake clock. Every 20 ms it runs everything queued on the main
     * looper, so replies posted from other threads reach the main thread within about 20 ms.
     */
    private static void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
