/*
 * Drives the float button, the panel it opens and the pages that the panel's blocks and buttons
 * start, all on Robolectric's main looper after FloatTestBase has logged in a new account.
 * Background work is awaited with SdkTestSupport.idleUntil, and then the main looper is idled so
 * that posted view updates land before any view is read. A started page is either read as an
 * intent with nextIntent or rebuilt from that intent with started. Each test therefore checks the
 * intent or the rebuilt screen rather than a real screen transition.
 */
package com.nortavo.platform.floatpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.Float.WMFloatEmailActivity;
import com.nortavo.platform.activity.Float.WMFloatMainActivity;
import com.nortavo.platform.activity.Float.WMFloatWebViewActivity;
import com.nortavo.platform.activity.Float.WMFloatWebViewNewActivity;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.Float.FloatMainPresenter;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The float button, the panel, customer service and the float web pages. */
@RunWith(RobolectricTestRunner.class)
public class FloatPanelTest extends FloatTestBase {
    @Test
    public void floatButtonShowsNewMailDotDocksAfterDragAndOpensPanel() throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        // The new account has an unread welcome mail: the check turns the dotted icon on.
        SdkTestSupport.idleUntil(() -> SdkContext.getInstance().hasNewMail);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = windows.getViews();
        // The float button's window is the last one added to the window manager, and the first
        // child of its root is the button.
        ViewGroup root = (ViewGroup) views.get(views.size() - 1);
        View button = root.getChildAt(0);
        Drawable dotted = game.getResources().getDrawable(ResourceUtil.getDrawableId(game, "wm_float_main_point"));
        // Constant states are compared, not the drawables, because getDrawable returns a new
        // Drawable on each call while sharing one state per resource.
        assertEquals(dotted.getConstantState(), button.getBackground().getConstantState());

        int screenWidth = game.getResources().getDisplayMetrics().widthPixels;
        // The drag is a down at (10,10), then six moves that each step an eighth of the screen
        // width. With a width of 800, the moves go to 110, 210 and on to 610.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i <= 6; i++) {
            touch(button, MotionEvent.ACTION_MOVE, 10 + i * screenWidth / 8, 300);
        }
        touch(button, MotionEvent.ACTION_UP, 10 + 6 * screenWidth / 8, 300);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // floatX keeps the drag offset from the down point: 6 * 800 / 8 = 600 in the 800-pixel
        // example, not the window position.
        assertEquals(6 * screenWidth / 8, SdkContext.getInstance().floatX);
        // Just after release the window sits mid-screen; only once two seconds of looper time run
        // the docking does params.x reach the right edge.
        assertTrue(params.x > 0 && params.x < screenWidth);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screenWidth, params.x);
        // A drag does not count as a tap, so nothing is started.
        assertTrue(shadowOf(game).getNextStartedActivity() == null);

        // A down and an up at the same point, with no move between them, is a tap, and it opens
        // the panel.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(WMFloatMainActivity.class.getName(), nextIntent(game).getComponent().getClassName());
    }

    @Test
    public void panelShowsUserInfoBlocksAutoLoginSwitchPagesAndPayButton() throws Exception {
        // Both balances are set on the server before the panel opens, so the panel's first
        // user-info fetch already returns 150 and 5.
        server.credit(user.userId, 150);
        server.setRedPacket(user.userId, 5);
        WMFloatMainActivity panel = openPanel();
        assertEquals(user.userName, text(panel, "wm_info_username"));
        assertEquals("M币余额：150", text(panel, "wm_info_money"));
        assertEquals("红包余额：5", text(panel, "wm_info_redpacket_money"));
        assertEquals("V1", text(panel, "wm_info_vip"));

        AdapterView<?> grid = find(panel, "wm_info_blocklist");
        // The server supplies eight blocks; position 1 is the message center.
        assertEquals(8, grid.getAdapter().getCount());
        clickBlock(panel, 1);
        assertEquals(WMFloatEmailActivity.class.getName(), nextIntent(panel).getComponent().getClassName());
        // a block whose page class can't be loaded (no "activity" name) starts nothing
        ((FloatMainPresenter) panel.presenter).blocks.get(2).setActivityName("com.nortavo.platform.activity.");
        clickBlock(panel, 2);
        assertNull(nextIntent(panel));

        // The label beside the switch flips it; both store the flag.
        click(panel, "wm_autologin_txt");
        // The store keeps the flag as the string "1" or "0", and SdkContext's boolean follows it.
        assertEquals("1", AutoLoginStore.getAutoLogin(panel));
        assertTrue(SdkContext.getInstance().autoLogin);
        // Clicking the checkbox right after the label turns the flag off again, so each view
        // toggles the flag rather than setting it.
        click(panel, "wm_autologin_ckbox");
        assertEquals("0", AutoLoginStore.getAutoLogin(panel));
        assertFalse(SdkContext.getInstance().autoLogin);

        // Each pair is a panel view and the SdkConfig URL that the new-style web page must receive
        // as its "url" extra.
        String[][] pages = {{"wm_info_sign_button", SdkConfig.userSignUrl}, {"wm_info_vip", SdkConfig.userVipUrl},
                {"wm_info_redpacket", SdkConfig.userRedpacketUrl}};
        for (String[] page : pages) {
            find(panel, page[0]).performClick();
            Intent intent = nextIntent(panel);
            assertEquals(WMFloatWebViewNewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(page[1], intent.getStringExtra("url"));
            // back from the page: the panel resumes
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(panel);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(panel);
        }

        // The one-element array lets the anonymous listener record the call, because a local
        // captured by the listener must be effectively final.
        final boolean[] paid = new boolean[1];
        SdkContext.getInstance().payListener = new WMPayListener() {
            public void onPayCompleted() {
            }

            public void onPayFailed(WMError error) {
            }

            @Override
            public void pay() {
                paid[0] = true;
            }
        };
        // The pay button must be visible, and clicking it calls pay() on whatever listener
        // SdkContext holds.
        assertEquals(View.VISIBLE, find(panel, "wm_info_pay_button").getVisibility());
        click(panel, "wm_info_pay_button");
        assertTrue(paid[0]);

        // The panel's images go through the image loader, whose disk cache keeps to 100 files.
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        // Two hundred saves, twice the 100-file limit, push the oldest entries out. The wait ends
        // once "image0" is gone, which can happen off the main thread.
        for (int i = 0; i < 200; i++) {
            cache.save("image" + i, new ByteArrayInputStream(new byte[] {1}), null);
        }
        SdkTestSupport.idleUntil(() -> cache.get("image0") == null);
    }

    @Test
    public void customerServiceShowsTheContactsFromUserInfo() throws Exception {
        WMFloatMainActivity panel = openPanel();
        clickBlock(panel, 4);
        // Block 4 opens customer service; started rebuilds the page from its intent so that the
        // contact fields, filled from user info, can be read.
        Activity kefu = started(panel);
        assertEquals("400-000-0000", text(kefu, "wm_kefu_tel"));
        assertEquals("800000000", text(kefu, "wm_kefu_qq"));
        assertEquals("nortavo_kf", text(kefu, "wm_kefu_wechat"));
        assertEquals("充值100送VIP1", text(kefu, "wm_kefu_content1"));
    }

    @Test
    public void floatWebPagesMergeLoginInfoIntoTheQuery() throws Exception {
        WMFloatMainActivity panel = openPanel();
        // Block 0 opens the older web page. Waiting for /news/read makes sure the page has loaded
        // before the WebView's last URL is read.
        clickBlock(panel, 0);
        WMFloatWebViewActivity news = started(panel);
        SdkTestSupport.idleUntil(() -> !server.received("/news/read").isEmpty());
        String url = shadowOf((android.webkit.WebView) find(news, "wm_float_webview")).getLastLoadedUrl();
        // The URL keeps the server's page path and gains the uid, username and token of the
        // logged-in user.
        assertTrue(url, url.startsWith(server.baseUrl() + "/page/news?") && url.contains("uid=" + user.userId)
                && url.contains("username=" + user.userName) && url.contains("token=" + user.token));

        // The red-packet URL is given its own query, so the assertion shows that login info is
        // added to an existing query without dropping "from=panel".
        SdkConfig.userRedpacketUrl = server.baseUrl() + "/page/redpacket?from=panel";
        click(panel, "wm_info_redpacket");
        WMFloatWebViewNewActivity redPacket = started(panel);
        url = shadowOf((android.webkit.WebView) find(redPacket, "wm_float_webview")).getLastLoadedUrl();
        assertTrue(url, url.contains("from=panel") && url.contains("appkey=1001") && url.contains("uid=" + user.userId));
        // On this page the title bar's question icon is visible, and it opens
        // SdkConfig.userRedpacketInfoUrl.
        View question = find(redPacket, "wm_title_question");
        assertEquals(View.VISIBLE, question.getVisibility());
        question.performClick();
        assertEquals(SdkConfig.userRedpacketInfoUrl, nextIntent(redPacket).getStringExtra("url"));
    }
}
