/*
 * Provides shared helpers for the login tests. GameListener records the user a login delivers and
 * waits for it; login and open start and build the next activity. view, type, click and shown act
 * on views looked up by resource id name through ResourceUtil. post, registerMobile, saveOnDevice
 * and reinit set up server accounts, device rows and SDK config directly. Every wait goes through
 * SdkTestSupport.idleUntil on state that a callback sets, so each helper that waits depends on
 * that callback firing.
 */
package com.nortavo.platform.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.UserDbHelper;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.listener.WMLoginListener;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.request.BaseRequest;
import com.nortavo.platform.request.LoginRequest;
import com.nortavo.platform.request.PassThroughRequest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Helpers for the login tests: the game's listener, screen input and stand-in accounts. */
public final class LoginTestSupport {

    /** The game's login listener; remembers the user it got. */
    public static final class GameListener implements WMLoginListener {
        /**
         * Null until the SDK calls onLoginCompleted; a later call overwrites it.
         */
        public WMUser user;

        @Override
        public void onLoginCompleted(WMUser user) {
            this.user = user;
        }

        /**
         * Returns once user is set and never clears it, so a second login in the same test needs a
         * new listener.
         */
        public void await() throws Exception {
            SdkTestSupport.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return user != null;
                }
            });
        }
    }

    /** WMPlatform.login, then the screen it started, asserting its class. */
    public static <T extends Activity> T login(Activity game, WMLoginListener listener, Class<T> expected) {
        // The login call records the started intent on the game's shadow, and open consumes it.
        WMPlatform.getInstance().login(game, listener);
        return open(game, expected);
    }

    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once; if nothing was started, next is null and the following line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static <V extends View> V view(Activity activity, String id) {
        // Unchecked cast to whatever view type the caller expects.
        return (V) activity.findViewById(ResourceUtil.getId(activity, id));
    }

    /**
     * Sets the text directly; no key events or focus changes take place.
     */
    public static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    public static void click(Activity activity, String id) {
        // Idles the main looper after the click, so handlers posted by the click run before the
        // test asserts.
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves the looper clock forward and runs delayed tasks that fall due, such as a
        // one-second countdown tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean shown(Activity activity, String id) {
        // INVISIBLE and GONE both count as not shown.
        return view(activity, id).getVisibility() == View.VISIBLE;
    }

    /** One request of the SDK's own kind, answered on the main looper. */
    static HttpEntity post(BaseRequest request, String url, Map<String, String> params) throws Exception {
        // A one-slot array lets the anonymous callback store its answer, since a captured local
        // must be effectively final.
        final HttpEntity[] answer = new HttpEntity[1];
        request.post(url, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity entity) {
                answer[0] = entity;
            }

            @Override
            public void onFailure(WMError error) {
                // A failure becomes an empty HttpEntity so the wait below still ends; callers then
                // find its fields unset.
                answer[0] = new HttpEntity();
            }
        });
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    /** Registers an account with a bound mobile on the stand-in server only. */
    static WMUser registerMobile(String mobile, String password) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        post(new PassThroughRequest(), SdkConfig.mobileCodeUrl, params);
        // The same map is reused, so the auth request carries the mobile, the code the server
        // recorded for it, and the password.
        params.put("code", SdkTestSupport.server.lastSmsCode(mobile));
        params.put("password", password);
        return (WMUser) post(new LoginRequest(), SdkConfig.mobileAuthUrl, params).object;
    }

    /** An account as the login screen saves it after a login on this device. */
    static WMUser saveOnDevice(WMUser user) {
        // Copies only id, name, client, token time and token; returns the same user so the call
        // can wrap register().
        DbUser db = new DbUser();
        db.userId = user.userId;
        db.userName = user.userName;
        db.client = user.client;
        db.tokenTime = user.tokenTime;
        db.token = user.token;
        UserDbHelper.getInstance().save(db);
        return user;
    }

    /** WMPlatform.init again on the same game (it reads the auto-login flag and the config). */
    static void reinit(Activity game) throws Exception {
        final boolean[] done = new boolean[1];
        WMPlatform.getInstance().init(game, "1001", "test-app-key", WMPlatform.WMPlatformDirection.Landscape,
                new ConfigListener() {
                    public void onSuccess() {
                        // Both outcomes end the wait, so reinit returns whether or not the config
                        // load succeeded.
                        done[0] = true;
                    }

                    public void onFailure() {
                        done[0] = true;
                    }
                });
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }
}
