/*
 * Runs the SDK pay flow through Robolectric. Each test logs in a new user, calls WMPlatform.pay
 * with a fixed WMPayInfo, builds the WMPayActivity the SDK starts and clicks its channel buttons.
 * It then checks the orders SdkTestSupport.server received, the toasts shown and what reached the
 * WMPayListener. Billing screens the page starts for a result are built, and their result is fed
 * back through receiveResult. Server overrides (red packets, credit, config and pay-channel
 * settings) are set before openPayPage; config values are also reloaded through reloadConfig
 * first.
 */
package com.nortavo.platform.pay;

import static com.nortavo.platform.SdkTestSupport.idleUntil;
import static com.nortavo.platform.SdkTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.WMCertActivity;
import com.nortavo.platform.activity.WMPayActivity;
import com.nortavo.platform.activity.WMSFTWeixinActivity;
import com.nortavo.platform.api.WMPlatform;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.listener.ConfigListener;
import com.nortavo.platform.listener.WMPayListener;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMPayInfo;
import com.nortavo.platform.model.WMUser;
import com.shengpay.express.smc.ExpressSmcClientActivity;
import com.switfpass.pay.activity.PayPluginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The game activity from initSdk; pay starts WMPayActivity from it.
     */
    private Activity game;
    /**
     * orders() keeps only the orders whose uid matches this user's id.
     */
    private WMUser user;
    /**
     * Number of onPayCompleted calls: 0 is expected after unpaid outcomes and 1 after a finished
     * payment.
     */
    private int completed;
    /**
     * Every onPayFailed error in order; tests compare codes against WMError's.
     */
    private final List<WMError> failures = new ArrayList<WMError>();
    private final WMPayListener listener = new WMPayListener() {
        @Override
        public void onPayCompleted() {
            completed++;
        }

        @Override
        public void onPayFailed(WMError error) {
            failures.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.initSdk();
        // nanoTime modulo 10^8 gives each test an account name of "pay" plus at most eight digits,
        // different from run to run.
        user = SdkTestSupport.loginAs("pay" + System.nanoTime() % 100000000L, "secret123");
    }

    private void pay(String amount) {
        WMPayInfo info = new WMPayInfo();
        info.setAmount(amount);
        info.setDescription("60钻石");
        info.setServerId("s1");
        info.setExtendInfo("ext");
        info.setOrderId("game-order-1");
        // Only the amount varies between tests; the order id goes to the server as orderno_app.
        WMPlatform.getInstance().pay(game, info, listener);
    }

    /** Pays through WMPlatform and opens the pay page the SDK starts. */
    private WMPayActivity openPayPage(String amount) throws Exception {
        pay(amount);
        // pay starts the page asynchronously, so the test waits with peek, which leaves the intent
        // in place, and then takes it with getNextStartedActivity.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WMPayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WMPayActivity.class, intent).setup().get();
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private static void click(Activity activity, String name) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here with its name.
        assertTrue(name, view(activity, name).performClick());
    }

    private static void waitToast(final String text) throws Exception {
        // Matches the latest toast's exact text; an earlier toast with the same text satisfies it
        // at once.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Orders the stand-in received from this test's user. */
    private List<Map<String, String>> orders() {
        // The server log is shared, so orders are filtered by this test's uid.
        List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
        for (Map<String, String> order : server.received("/pay/order")) {
            if (user.getUserId().equals(order.get("uid"))) {
                mine.add(order);
            }
        }
        return mine;
    }

    private Map<String, String> lastOrder() {
        // Throws when no order from this user was received.
        return orders().get(orders().size() - 1);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View popupView(Activity activity, String name) {
        // Looks inside the latest popup window's content, where the card and coin forms keep their
        // fields.
        return popup().getContentView().findViewById(ResourceUtil.getId(activity, name));
    }

    /** Runs the billing stand-in the pay page started and hands its result back to the page. */
    private static void returnFromStandIn(WMPayActivity page, Class<? extends Activity> expected) {
        // Takes, and removes, the next intent the page started for a result, and checks which
        // screen it targets.
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Activity standIn = Robolectric.buildActivity(expected, started).setup().get();
        // A screen that finished during setup is left as is; any other is backed out of, and
        // either way its result is what gets returned.
        if (!standIn.isFinishing()) {
            standIn.onBackPressed();
        }
        // Hands the screen's result code and intent to the page, as onActivityResult would receive
        // them.
        shadowOf(page).receiveResult(started, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());
    }

    private static void reloadConfig() throws Exception {
        final boolean[] done = new boolean[1];
        // Loads the config again so the server's configOverrides take effect.
        SdkConfig.loadConfig(SdkConfig.primaryConfigUrl, new ConfigListener() {
            public void onSuccess() {
                done[0] = true;
            }

            // A failed load never sets done, so only success ends the wait.
            public void onFailure() {
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void alipayNextSendsOrderAndReportsUnpaid() throws Exception {
        WMPayActivity page = openPayPage("100");
        assertEquals("商品：60钻石", ((TextView) view(page, "txt_product_name_portrait")).getText().toString());
        // Selecting one channel deselects the preselected one.
        click(page, "wmpbtn_alipay_portrait");
        assertTrue(view(page, "wmpbtn_alipay_portrait").isSelected());
        assertFalse(view(page, "wmpbtn_sftweixinpay_portrait").isSelected());
        click(page, "btn_pay_next_portrait");
        // The order is sent before this toast appears, so lastOrder can be read once the toast is
        // seen.
        waitToast("取消支付");
        Map<String, String> order = lastOrder();
        // Order type "2" for this channel, the amount given to pay, this user's uid, and the
        // game's order id as orderno_app.
        assertEquals("2", order.get("type"));
        assertEquals("100", order.get("amount"));
        assertEquals(user.getUserId(), order.get("uid"));
        assertEquals("game-order-1", order.get("orderno_app"));
        assertEquals(0, completed);
        assertFalse(page.isFinishing());

        // The toast after this click shows how the page handles an answer it cannot parse.
        SdkConfig.payOrderUrl = server.urlOf("STAT_API_URL"); // answers success without params
        click(page, "btn_pay_next_portrait");
        waitToast("数据解析错误");
    }

    @Test
    public void redPacketToggleChangesShownPriceAndOrder() throws Exception {
        // Puts 5 in red packets on this user's account before the page opens.
        server.setRedPacket(user.getUserId(), 5);
        WMPayActivity page = openPayPage("100");
        // sftweixin (8) is preselected and takes red packets
        assertTrue(view(page, "wmpbtn_sftweixinpay_portrait").isSelected());
        assertEquals(View.VISIBLE, view(page, "show_use_redpacket_layout_portrait").getVisibility());
        assertEquals("使用红包抵扣5元", ((TextView) view(page, "use_redpacket_text_portrait")).getText().toString());
        // 100 minus the red packet of 5 gives the 95 shown as the real amount.
        assertEquals("95元", ((TextView) view(page, "txt_product_real_amount_portrait")).getText().toString());
        assertEquals(View.VISIBLE, view(page, "money_show_red_line_portrait").getVisibility());

        // The text and the checkbox both toggle red-packet use, here off, on, then off again;
        // while it is off the real amount and the red line are hidden.
        click(page, "use_redpacket_text_portrait");
        assertEquals(View.GONE, view(page, "txt_product_real_amount_portrait").getVisibility());
        click(page, "use_redpacket_checkbox_portrait");
        assertEquals(View.VISIBLE, view(page, "txt_product_real_amount_portrait").getVisibility());
        click(page, "use_redpacket_checkbox_portrait");
        assertEquals(View.GONE, view(page, "money_show_red_line_portrait").getVisibility());

        click(page, "wmpbtn_nortavo_portrait"); // coin (1) takes none
        assertEquals(View.GONE, view(page, "show_use_redpacket_layout_portrait").getVisibility());
        // The toggle stays off across channel changes, so this order carries use_redpacket "0".
        click(page, "wmpbtn_alipay_portrait");
        click(page, "btn_pay_next_portrait");
        waitToast("取消支付");
        assertEquals("0", lastOrder().get("use_redpacket"));
        // Turns it back on; the toast would repeat the earlier text, so the test waits for the
        // second order instead.
        click(page, "use_redpacket_text_portrait");
        click(page, "btn_pay_next_portrait");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return orders().size() == 2;
            }
        });
        assertEquals("1", lastOrder().get("use_redpacket"));
    }

    @Test
    public void quitDialogCancelsPay() throws Exception {
        WMPayActivity page = openPayPage("100");
        // The back view asks for confirmation; the negative button keeps the page open and reports
        // nothing.
        click(page, "pay_back_portrait");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        assertTrue(failures.isEmpty());

        // The back key raises the same question; the positive button finishes the page and reports
        // exactly one failure, with the pay-cancel code.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要放弃支付吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(1, failures.size());
        assertEquals(WMError.getPayCancelError().code, failures.get(0).code);
    }

    @Test
    public void cardPayChecksFieldsAndSendsCard() throws Exception {
        WMPayActivity page = openPayPage("100");
        click(page, "wmpbtn_sftcard_portrait");
        // With the card channel, next opens a popup form instead of sending an order; the face
        // value starts at 10.
        click(page, "btn_pay_next_portrait");
        assertTrue(popup().isShowing());
        TextView money = (TextView) popupView(page, "btn_card_money");
        assertEquals("面值：10元", money.getText().toString());
        // An empty card number and then an empty password each stop with a toast before any order
        // is sent.
        popupView(page, "btn_ok").performClick();
        assertEquals("充值卡号不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) popupView(page, "txt_card_no")).setText("1234567890");
        popupView(page, "btn_ok").performClick();
        assertEquals("充值卡密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(orders().isEmpty());

        money.performClick();
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(ResourceUtil.getId(page, "list_view"));
        // Seven face values; row 3 is 50, which replaces the label and goes to the server as
        // card_val.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals("面值：50元", money.getText().toString());
        ((EditText) popupView(page, "txt_card_pwd")).setText("654321");
        popupView(page, "btn_ok").performClick();
        // The server refuses the card, so the order is recorded but nothing completes.
        waitToast("余额不足，订单未支付");
        Map<String, String> order = lastOrder();
        assertEquals("5", order.get("type"));
        assertEquals("50", order.get("card_val"));
        assertEquals("1234567890", order.get("card_num"));
        assertEquals("654321", order.get("card_key"));
        assertEquals(0, completed);
    }

    @Test
    public void coinPayShowsBalanceAndCompletes() throws Exception {
        server.credit(user.getUserId(), 150);
        final WMPayActivity page = openPayPage("100");
        click(page, "wmpbtn_nortavo_portrait");
        click(page, "btn_pay_next_portrait");
        final TextView balance = (TextView) popupView(page, "txtview_money");
        assertEquals("本次消费：100星岚币", ((TextView) popupView(page, "txtview_amount")).getText().toString());
        // The popup fills in the balance after an asynchronous request, so the test waits for the
        // text.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "星岚币余额：150".equals(balance.getText().toString());
            }
        });
        popupView(page, "btn_ok").performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return completed == 1;
            }
        });
        assertEquals("1", lastOrder().get("type"));
        // 150 minus the 100 paid leaves 50 on the server account after a coin order of type "1".
        assertEquals(50, server.account(user.getUserId()).get("balance"));
        assertTrue(page.isFinishing());
        assertTrue(failures.isEmpty());
    }

    @Test
    public void realNameCheckBeforePayAboveLimit() throws Exception {
        // Turns on the real-name check with a limit of 50; reloadConfig makes the SDK read both.
        server.configOverrides.put("CERT_PAY_CHECK", 1);
        server.configOverrides.put("CERT_PAY_LIMIT_MONEY", 50);
        reloadConfig();
        WMPayActivity page = openPayPage("30");
        // 30 is below the limit, so the page starts nothing.
        assertNull(shadowOf(page).getNextStartedActivity());
        page = openPayPage("50");
        // 50 equals the limit and already starts WMCertActivity, with src set to 1.
        Intent cert = shadowOf(page).getNextStartedActivity();
        assertEquals(WMCertActivity.class.getName(), cert.getComponent().getClassName());
        assertEquals(1, cert.getIntExtra("src", -1));
    }

    @Test
    public void payWithoutLoginFails() throws Exception {
        // Replaces the game and SDK state from setUp, so the user logged in there no longer
        // counts.
        game = SdkTestSupport.initSdk(); // a fresh SDK: nobody logged in
        pay("100");
        // The failure is reported synchronously, and no page is started.
        assertEquals(1, failures.size());
        assertEquals(WMError.getNotLoginError().code, failures.get(0).code);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void channelsFollowPayConfig() throws Exception {
        // Only the listed channel ids are shown; with "2,3" the wmpbtn_weixinpay_portrait button
        // is preselected.
        server.payControlOverrides.put("pay_ch_config", "2,3");
        WMPayActivity page = openPayPage("100");
        assertEquals(View.VISIBLE, view(page, "wmpbtn_alipay_portrait").getVisibility());
        assertEquals(View.GONE, view(page, "wmpbtn_unionpay_portrait").getVisibility());
        assertEquals(View.GONE, view(page, "wmpbtn_sftweixinpay_portrait").getVisibility());
        assertTrue(view(page, "wmpbtn_weixinpay_portrait").isSelected());

        // With "1,4,7" none of the shown channels is preselected, so next stops with a toast and
        // sends no order.
        server.payControlOverrides.put("pay_ch_config", "1,4,7");
        page = openPayPage("100");
        assertEquals(View.VISIBLE, view(page, "wmpbtn_nortavo_portrait").getVisibility());
        assertEquals(View.VISIBLE, view(page, "wmpbtn_unionpay_portrait").getVisibility());
        assertEquals(View.VISIBLE, view(page, "wmpbtn_sftcard_portrait").getVisibility());
        assertEquals(View.GONE, view(page, "wmpbtn_weixinpay_portrait").getVisibility());
        assertFalse(view(page, "wmpbtn_nortavo_portrait").isSelected());
        click(page, "btn_pay_next_portrait");
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        assertTrue(orders().isEmpty());
    }

    @Test
    public void billingResultsReachListener() throws Exception {
        // Granted before the first billing screen starts, so a check for this permission finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WMPayActivity page = openPayPage("100");
        nextWith(page, "wmpbtn_unionpay_portrait");
        // Each unfinished result comes back as a toast; none of them reaches onPayFailed.
        returnFromStandIn(page, ExpressSmcClientActivity.class);
        assertEquals("未完成支付", ShadowToast.getTextOfLatestToast());
        assertEquals("4", lastOrder().get("type"));

        nextWith(page, "wmpbtn_weixinpay_portrait");
        returnFromStandIn(page, PayPluginActivity.class);
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());

        nextWith(page, "wmpbtn_sftweixinpay_portrait");
        returnFromStandIn(page, WMSFTWeixinActivity.class); // the user backs out: no result
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());
        assertTrue(failures.isEmpty());
        nextWith(page, "wmpbtn_sftweixinpay_portrait");
        // This time the started intent is read directly; its "context" extra includes
        // resultCode=unpaid.
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        assertTrue(started.getStringExtra("context").contains("resultCode=unpaid"));
        WMSFTWeixinActivity sft = Robolectric.buildActivity(WMSFTWeixinActivity.class, started).setup().get();
        // The screen's WebView is the first child of its content view, found without an id.
        WebView web = (WebView) ((ViewGroup) sft.findViewById(android.R.id.content)).getChildAt(0);
        // The screen reacts to page starts: about:blank leaves it open, while a url with
        // resultCode=success finishes it with a result that completes the pay once delivered.
        shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
        assertFalse(sft.isFinishing());
        shadowOf(web).getWebViewClient().onPageStarted(web, server.baseUrl() + "/done?resultCode=success", null);
        assertTrue(sft.isFinishing());
        shadowOf(page).receiveResult(started, shadowOf(sft).getResultCode(), shadowOf(sft).getResultIntent());
        assertEquals(1, completed);
        assertTrue(page.isFinishing());
    }

    /** Picks a channel, clicks next and waits until the page starts the channel's screen. */
    private static void nextWith(final WMPayActivity page, String channel) throws Exception {
        // Each call removes one intent started for a result; the empty loop drains them so the
        // wait below sees only the new screen.
        while (shadowOf(page).getNextStartedActivityForResult() != null) {
            // drop screens started earlier (the pay page itself)
        }
        click(page, channel);
        click(page, "btn_pay_next_portrait");
        // Peek leaves the intent in place for returnFromStandIn to take.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).peekNextStartedActivityForResult() != null;
            }
        });
    }
}
