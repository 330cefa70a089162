/*
 * Checks the auto-login screen that WMPlatform.login shows when the device holds a saved account
 * and the auto-login flag. The test saves a registered account, sets the flag to "1", calls reinit
 * and then moves the clock forward with advance. The token login goes out only at the three-second
 * mark, and the game listener then gets the saved user. A second login taps change account
 * instead: the screen finishes, the login screen is started, and moving past the delay shows that
 * no further token login was sent and no user reached the listener.
 */
package com.nortavo.platform.login;

import static com.nortavo.platform.SdkTestSupport.register;
import static com.nortavo.platform.login.LoginTestSupport.advance;
import static com.nortavo.platform.login.LoginTestSupport.click;
import static com.nortavo.platform.login.LoginTestSupport.login;
import static com.nortavo.platform.login.LoginTestSupport.reinit;
import static com.nortavo.platform.login.LoginTestSupport.saveOnDevice;
import static com.nortavo.platform.login.LoginTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.WMAutoLoginActivity;
import com.nortavo.platform.activity.WMLoginActivity;
import com.nortavo.platform.login.LoginTestSupport.GameListener;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.WMUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With a saved account and the auto-login flag, WMPlatform.login opens the auto-login screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void logsTheLastAccountInAfterThreeSecondsUnlessChangeAccountIsTapped() throws Exception {
        Activity game = SdkTestSupport.initSdk();
        WMUser saved = saveOnDevice(register("auto01", "secret1"));
        AutoLoginStore.saveAutoLogin(game, "1");
        reinit(game);
        // The baseline is taken after reinit, so the count covers only requests made from the
        // auto-login screen.
        int tokenLogins = SdkTestSupport.server.received("/user/authlogin").size();

        GameListener listener = new GameListener();
        WMAutoLoginActivity screen = login(game, listener, WMAutoLoginActivity.class);
        assertEquals("auto01", ((TextView) view(screen, "accountShow")).getText().toString());
        // At 2.9 s nothing has gone out; the last 100 ms reach the 3 s mark, and the request is
        // sent.
        advance(2900);
        assertEquals(tokenLogins, SdkTestSupport.server.received("/user/authlogin").size());
        advance(100);
        listener.await();
        assertEquals(saved.userId, listener.user.userId);
        // Index tokenLogins is the first request after the baseline, and it must carry the saved
        // token.
        assertEquals(saved.token, SdkTestSupport.server.received("/user/authlogin").get(tokenLogins).get("token"));
        assertTrue(screen.isFinishing());

        GameListener second = new GameListener();
        screen = login(game, second, WMAutoLoginActivity.class);
        click(screen, "changeAccount");
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(WMLoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra is read with a default of true, so false here shows the screen set isFirst to
        // false itself.
        assertFalse(next.getBooleanExtra("isFirst", true));
        // The clock is advanced 3000 ms, then 200 ms of real time pass for any background request,
        // then the clock moves 100 ms more. A request from the second screen would show up in that
        // time, but the count must stay at one.
        advance(3000);
        Thread.sleep(200);
        advance(100);
        assertEquals(tokenLogins + 1, SdkTestSupport.server.received("/user/authlogin").size());
        assertNull(second.user);
    }
}
