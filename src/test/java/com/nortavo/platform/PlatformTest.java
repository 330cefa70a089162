/*
 * Exercises the SDK end to end against the local HTTP and presence servers from SdkTestSupport. It
 * covers config loading with its backup URL and failure paths, signed statistics and analytics
 * reports, exception upload, and presence status and heartbeat after a real login on the login
 * screen. Each test first prepares shared static state through SdkTestSupport. It then waits for
 * asynchronous results by running the main looper with idleUntil rather than blocking.
 */
package com.nortavo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nortavo.platform.activity.WMLoginActivity;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.common.Statistics;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.login.LoginTestSupport;
import com.nortavo.platform.login.LoginTestSupport.GameListener;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.statistics.Analytics;
import com.nortavo.platform.stubserver.PresenceServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Config, reports, exceptions and presence against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /**
     * Counts success and failure callbacks separately and waits only until the first one arrives,
     * so callers can assert that exactly one fired, e.g. {1, 0} for a loaded config.
     */
    private static int[] init(Activity game) throws Exception {
        final int[] results = new int[2];
        WMPlatform.getInstance().init(game, "1001", "key", WMPlatform.WMPlatformDirection.Portrait, new ConfigListener() {
            public void onSuccess() {
                results[0]++;
            }

            public void onFailure() {
                results[1]++;
            }
        });
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return results[0] + results[1] > 0;
            }
        });
        return results;
    }

    @Test
    public void initLoadsTheRemoteConfig() throws Exception {
        SdkTestSupport.initSdk();
        // startServers gave the platform server the presence URL, so a loaded config must carry
        // both values back into SdkConfig.
        assertEquals(SdkTestSupport.server.urlOf("LOGIN_URL"), SdkConfig.loginUrl);
        assertEquals(SdkTestSupport.presence.url(), SdkConfig.socketUrl);
    }

    @Test
    public void initFallsBackToTheBackupUrlAndGivesUpAfterMaxRetry() throws Exception {
        SdkTestSupport.startServers();
        SdkTestSupport.resetSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that a non-empty value afterwards proves the config really came through.
        SdkConfig.loginUrl = "";
        // Makes the primary config URL unreachable, so the single success and the loaded login URL
        // can only come from backupConfigUrl, which startServers pointed at the test server.
        SdkConfig.primaryConfigUrl = "http://127.0.0.1:1/cfg/";
        assertEquals(1, init(game)[0]);
        assertEquals(SdkTestSupport.server.urlOf("LOGIN_URL"), SdkConfig.loginUrl);

        // Now both URLs fail, and once retries are exhausted the test expects exactly one failure
        // callback and no success.
        SdkConfig.backupConfigUrl = SdkTestSupport.server.baseUrl() + "/no-such-config/";
        int[] results = init(game);
        assertEquals(0, results[0]);
        assertEquals(1, results[1]);

        // a reply whose data is an array is a parse failure, reported once
        HttpServer malformed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        malformed.createContext("/", exchange -> {
            byte[] body = "{\"errno\":0,\"errmsg\":\"ok\",\"data\":[1]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        malformed.start();
        final int[] loaded = new int[2];
        // The reply has errno 0 but an array under data, so loading must end in one onFailure and
        // no onSuccess.
        SdkConfig.loadConfig("http://127.0.0.1:" + malformed.getAddress().getPort() + "/cfg/", new ConfigListener() {
            public void onSuccess() {
                loaded[0]++;
            }

            public void onFailure() {
                loaded[1]++;
            }
        });
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] + loaded[1] > 0;
            }
        });
        malformed.stop(0);
        assertEquals(0, loaded[0]);
        assertEquals(1, loaded[1]);
    }

    /**
     * Returns the first report whose value for key equals value, or null; comparing from the given
     * value means reports lacking the key cause no exception.
     */
    private static Map<String, String> received(List<Map<String, String>> reports, String key, String value) {
        for (Map<String, String> report : reports) {
            if (value.equals(report.get(key))) {
                return report;
            }
        }
        return null;
    }

    @Test
    public void statisticsAndAnalyticsReachTheServer() throws Exception {
        SdkTestSupport.initSdk();
        new Statistics("WMSDKPay").reportStat("channel_click_test");
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("username", "alice");
        Analytics.track("trytest", extra);
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return received(SdkTestSupport.server.statistics(), "stat_key", "channel_click_test") != null
                        && received(SdkTestSupport.server.analytics(), "event", "trytest") != null;
            }
        });

        // Works on a copy, so removing appToken below leaves the report the server recorded
        // unchanged.
        Map<String, String> stat = new HashMap<String, String>(received(SdkTestSupport.server.statistics(), "stat_key", "channel_click_test"));
        assertEquals("sdk", stat.get("channel1"));
        assertEquals("WMSDKPay", stat.get("channel2"));
        // The signature covers every other field: keys sorted, each written as key=value followed
        // by "&" (including after the last), then the salt, all hashed with MD5. For example,
        // fields a=1 and b=2 give "a=1&b=2&" followed by the salt.
        String token = stat.remove("appToken");
        List<String> keys = new ArrayList<String>(stat.keySet());
        Collections.sort(keys);
        StringBuilder signed = new StringBuilder();
        for (String key : keys) {
            signed.append(key).append('=').append(stat.get(key)).append('&');
        }
        assertEquals(CommonUtils.getMD5(signed + "YOUR_STATS_TOKEN_SALT"), token);
        // Analytics sends extra as a JSON string under data, so only containment is checked.
        assertTrue(received(SdkTestSupport.server.analytics(), "event", "trytest").get("data").contains("alice"));
    }

    @Test
    public void exceptionReportUploadsTheStackTrace() throws Exception {
        SdkTestSupport.initSdk();
        // Counted first because earlier tests may already have uploaded exceptions to the shared
        // server.
        final int before = SdkTestSupport.server.exceptions().size();
        ExceptionReporter.reportException(new IllegalStateException("boom in test"));
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SdkTestSupport.server.exceptions().size() > before;
            }
        });
        List<Map<String, String>> reports = SdkTestSupport.server.exceptions();
        String trace = reports.get(reports.size() - 1).get("exception");
        assertTrue(trace.contains("IllegalStateException: boom in test"));
        // The trace must include this test's own frame, proving the full stack trace was sent and
        // not just the message.
        assertTrue(trace.contains("PlatformTest.exceptionReportUploadsTheStackTrace"));
    }

    /** WMPlatform.login, then an account login on the screen it opens; returns the game's user. */
    private static WMUser loginOnScreen(Activity game, String name) throws Exception {
        GameListener listener = new GameListener();
        WMLoginActivity screen = LoginTestSupport.login(game, listener, WMLoginActivity.class);
        LoginTestSupport.click(screen, "reg_type_choose_login");
        LoginTestSupport.type(screen, "login_account_et", name);
        LoginTestSupport.type(screen, "login_pwd_et", "secret1");
        LoginTestSupport.click(screen, "login_commit");
        // Blocks until the game's login listener receives a result; listener.user is then the
        // logged-in user.
        listener.await();
        return listener.user;
    }

    @Test
    public void presenceReportsBusyAndHeartbeatFromTheFirstLogin() throws Exception {
        final PresenceServer presence = SdkTestSupport.presence;
        // Events recorded by earlier tests would otherwise satisfy the waits below.
        presence.clear();
        Activity game = SdkTestSupport.initSdk();
        SocketManager.getInstance().reportOnline(); // before the connect event: kept and sent on connect
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (PresenceServer.Event event : presence.events("status")) {
                    // Waits for a status event with value 1, which must arrive before any login.
                    if (((Number) event.data.get("status")).intValue() == 1) {
                        return true;
                    }
                }
                return false;
            }
        });
        // nanoTime modulo 100000 gives a suffix of up to five digits, e.g. "presence4821", so
        // reruns against the same server rarely collide.
        String name = "presence" + System.nanoTime() % 100000;
        SdkTestSupport.register(name, "secret1");
        final String uid = loginOnScreen(game, name).userId;
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<PresenceServer.Event> status = presence.events("status");
                // Indexing the last event cannot fail here, because the earlier wait already saw
                // at least one status event.
                return uid.equals(status.get(status.size() - 1).data.get("uid"));
            }
        });
        List<PresenceServer.Event> status = presence.events("status");
        Map<String, Object> last = status.get(status.size() - 1).data;
        assertEquals(3, ((Number) last.get("status")).intValue());
        // The token is the MD5 of the uid, the app id "1001" passed to init, the salt and the
        // device id, concatenated in that order.
        assertEquals(CommonUtils.getMD5(uid + "1001" + "YOUR_SOCKET_TOKEN_SALT" + CommonUtils.getDeviceId()), last.get("token"));
        SdkTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (PresenceServer.Event beat : presence.events("heartbeatmonitor")) {
                    if (uid.equals(beat.data.get("uid"))) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Binding port 0 and closing at once yields a port with no listener, so the presence
        // connection will fail.
        ServerSocket refused = new ServerSocket(0);
        refused.close();
        SdkTestSupport.server.configOverrides.put("SOCKET_URL", "http://127.0.0.1:" + refused.getLocalPort());
        SdkTestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // With presence unreachable, init must still succeed and the login must still complete
        // with the same account.
        assertEquals(1, init(game)[0]);
        assertEquals(name, loginOnScreen(game, name).userName);
    }
}
