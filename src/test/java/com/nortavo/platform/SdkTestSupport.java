/*
 * Shared setup for the Robolectric tests. startServers brings up the platform and presence servers
 * once per JVM and points the SDK's config URLs at them. resetSdk wipes SDK singletons through
 * reflection, and initSdk chains both with WMPlatform.init on a fresh activity. register and
 * loginAs create accounts through the SDK's own LoginRequest. idleUntil is how every helper and
 * test waits for asynchronous work: it runs the main looper, where ApiRequest delivers its
 * results.
 */
package com.nortavo.platform;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.request.LoginRequest;
import com.nortavo.platform.stubserver.PlatformServer;
import com.nortavo.platform.stubserver.PresenceServer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Shared test setup: the stand-in servers on loopback, a game activity with the SDK initialised
 * against them, and a main-looper wait.
 */
public final class SdkTestSupport {
    /**
     * These are static and created only once, so every test in the JVM shares the servers and
     * everything they have recorded.
     */
    public static PlatformServer server;
    public static PresenceServer presence;

    public static synchronized void startServers() throws Exception {
        // Together with synchronized, this null check keeps the servers from being started twice.
        if (server == null) {
            // A free port is taken from the OS and released so PresenceServer can be built with a
            // concrete port number; the platform server is given 0 instead.
            ServerSocket probe = new ServerSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            presence = new PresenceServer(port);
            presence.start();
            server = new PlatformServer(0);
            // Set before start so the config the server returns names the presence server.
            server.setSocketUrl(presence.url());
            server.start();
        }
        // This runs on every call, so override or config-URL changes made by one test do not leak
        // into the next.
        server.configOverrides.clear();
        server.payControlOverrides.clear();
        SdkConfig.primaryConfigUrl = server.configUrl();
        SdkConfig.backupConfigUrl = server.configUrl();
    }

    /** Clears the SDK's singletons left by an earlier test, whose application is gone. */
    public static void resetSdk() throws Exception {
        Field socketInstance = SocketManager.class.getDeclaredField("instance");
        socketInstance.setAccessible(true);
        SocketManager socket = (SocketManager) socketInstance.get(null);
        if (socket != null) {
            // The socket is disconnected and its heartbeat timer cancelled before the instance
            // field is nulled below, since afterwards nothing would hold a reference to stop them.
            socket.getSocket().disconnect();
            Field timer = SocketManager.class.getDeclaredField("heartbeatTimer");
            timer.setAccessible(true);
            if (timer.get(socket) != null) {
                ((java.util.Timer) timer.get(socket)).cancel();
            }
        }
        // Each pair names a class relative to com.nortavo.platform and one of its static fields,
        // which is set to null so nothing from the earlier application is reused; a renamed field
        // makes this throw.
        String[][] singletons = {{"common.SdkContext", "instance"}, {"common.UserDbHelper", "instance"},
                {"common.FloatWindow", "instance"}, {"common.SocketManager", "instance"},
                {"pay.center.PaymentCenter", "instance"}, {"api.WMPlatform", "instance"},
                {"common.CommonUtils", "loadingDialog"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName("com.nortavo.platform." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field floatShowing = Class.forName("com.nortavo.platform.common.FloatWindow").getDeclaredField("showing");
        floatShowing.setAccessible(true);
        floatShowing.setBoolean(null, false);
    }

    /** A game activity with WMPlatform.init done against the stand-in server. */
    public static Activity initSdk() throws Exception {
        // Order matters: servers and config URLs first, then the singleton reset, and only then
        // init on a new activity.
        startServers();
        resetSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] loaded = new boolean[2];
        WMPlatform.getInstance().init(game, "1001", "test-app-key", WMPlatform.WMPlatformDirection.Landscape,
                new ConfigListener() {
                    @Override
                    public void onSuccess() {
                        loaded[0] = true;
                    }

                    @Override
                    public void onFailure() {
                        loaded[1] = true;
                    }
                });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] || loaded[1];
            }
        });
        // A failed config load fails the test here rather than later in an unrelated assertion.
        assertTrue("config loaded", loaded[0]);
        return game;
    }

    /** Registers an account on the stand-in and completes the SDK's login with it. */
    public static WMUser loginAs(String username, String password) throws Exception {
        WMUser user = register(username, password);
        // Completes the login directly through the SDK's login listener, skipping the login
        // screen.
        SdkContext.getInstance().baseLoginListener.onLoginCompleted(user);
        return user;
    }

    /** Registers an account on the stand-in server only (nothing saved on the device). */
    public static WMUser register(String username, String password) throws Exception {
        final WMUser[] user = new WMUser[1];
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        // Posts to the registration URL from the loaded config, so a config load must have run
        // first.
        new LoginRequest().post(SdkConfig.regUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity entity) {
                user[0] = (WMUser) entity.object;
            }

            @Override
            public void onFailure(WMError error) {
                // This runs on the main looper while idleUntil drives it, so the assertion error
                // surfaces from that wait.
                fail(error.toString());
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return user[0] != null;
            }
        });
        return user[0];
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs tasks queued on the main looper, including results posted there from background
            // request threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition met on the final
            // pass still counts; otherwise the loop sleeps 10 ms to let background threads
            // progress.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
