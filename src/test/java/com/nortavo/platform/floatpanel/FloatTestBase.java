/*
 * Gives every float test a logged-in game: before each test it starts the SDK, takes the server
 * that SdkTestSupport runs and logs in a newly registered account. After each test it calls
 * destory on the platform. The static helpers find views by their resource names through
 * ResourceUtil, so tests name views the way the layouts do. Helpers that read started pages take
 * intents from the starting activity's shadow.
 */
package com.nortavo.platform.floatpanel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.Float.WMFloatMainActivity;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.presenter.Float.FloatMainPresenter;
import com.nortavo.platform.stubserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** A logged-in game with the float button up, against the stand-in server, and view helpers. */
public abstract class FloatTestBase {
    /**
     * This counter, added to a nanoTime remainder, keeps account names from repeating within one
     * run even when the remainder does.
     */
    static int accounts;
    Activity game;
    WMUser user;
    PlatformServer server;

    @Before
    public void logIn() throws Exception {
        game = SdkTestSupport.initSdk();
        server = SdkTestSupport.server;
        // The name is "float", then nanoTime mod 1,000,000, then the counter, joined as digits: a
        // remainder of 123456 and a counter of 0 give float1234560.
        user = SdkTestSupport.loginAs("float" + System.nanoTime() % 1000000 + accounts++, "pass123");
    }

    @After
    public void closeFloatButton() {
        // This runs after every test, whether it passed or failed, before the next test's initSdk.
        WMPlatform.getInstance().destory();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity activity, String name) {
        return (T) activity.findViewById(ResourceUtil.getId(activity, name));
    }

    /** Builds the activity the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so a later nextIntent on the
        // same activity sees the next one instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the same intent, so the
        // page reads its extras as it would in real use.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The panel as the float button opens it, once its user info and blocks have arrived. */
    static WMFloatMainActivity openPanel() throws Exception {
        final WMFloatMainActivity panel = Robolectric.buildActivity(WMFloatMainActivity.class).setup().get();
        // Two things must hold: the presenter's block list is not empty and the balance text is
        // filled. The idle after that runs whatever their callbacks posted.
        SdkTestSupport.idleUntil(() -> !((FloatMainPresenter) panel.presenter).blocks.isEmpty()
                && ((TextView) find(panel, "wm_info_money")).length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    static void clickBlock(WMFloatMainActivity panel, int position) {
        AdapterView<?> grid = find(panel, "wm_info_blocklist");
        // The view passed is null, and the position is used again as the item id.
        grid.performItemClick(null, position, position);
    }

    static Intent nextIntent(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static void touch(View button, int action, float x, float y) {
        // The down time and the event time are both now, and the meta state is 0. The event is
        // sent straight to the view, so the window manager never sees it.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String text(Activity activity, String name) {
        return ((TextView) find(activity, name)).getText().toString();
    }

    static void type(Activity activity, String name, String value) {
        ((EditText) find(activity, name)).setText(value);
    }

    static void click(Activity activity, String name) {
        find(activity, name).performClick();
    }
}
