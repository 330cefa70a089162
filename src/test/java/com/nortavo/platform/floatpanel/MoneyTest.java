/*
 * Opens the coin recharge page from panel block 5 and checks its amount grid, its minimum-amount
 * check and the order it sends. The count of /pay/order requests taken before a click shows
 * whether that click reached the server. The fields of the last order and the status the server
 * stored show that the order went out with the coin key and type 2. They also show that the order
 * stayed unpaid, so the balance is still 0.
 */
package com.nortavo.platform.floatpanel;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.GridView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.Float.WMFloatMainActivity;
import com.nortavo.platform.activity.Float.WMFloatMoneyActivity;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.model.WMError;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Coin recharge from the panel, through PaymentCenter with the coin key; the stand-in leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest extends FloatTestBase {
    @Test
    public void rechargeNeedsTenAtLeastAndPaysWithTheCoinKeyUnpaid() throws Exception {
        WMFloatMainActivity panel = openPanel();
        clickBlock(panel, 5);
        final WMFloatMoneyActivity money = started(panel);
        final GridView amounts = find(money, "nums_gridview");
        // The page is ready once the real amount shows the default of 10.
        SdkTestSupport.idleUntil(() -> "10".equals(text(money, "pay_real_money_txt")));
        // The grid has nine cells: eight of them, and the custom-amount cell at index 8.
        assertEquals(9, amounts.getAdapter().getCount());
        assertEquals("支付宝", text(money, "wm_money_payway_title"));

        EditText custom = (EditText) amounts.getChildAt(8).findViewById(ResourceUtil.getId(money, "mb_input"));
        int orders = server.received("/pay/order").size();
        // An amount of 5 is below the minimum of 10, so the click stops at the toast and the order
        // count does not change.
        custom.setText("5");
        click(money, "wm_money_paybtn");
        assertEquals("金额必须不小于10元", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.received("/pay/order").size());

        custom.setText("20");
        // Typing a custom amount updates the total at once, before any click.
        assertEquals("20", text(money, "pay_total_money_txt"));
        click(money, "wm_money_paybtn");
        String cancelled = WMError.getPayCancelError().message;
        // The pay flow ends with the pay-cancel error message shown as a toast. The wait polls for
        // it because the order request finishes off the main thread.
        SdkTestSupport.idleUntil(() -> cancelled.equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> sent = server.received("/pay/order");
        Map<String, String> order = sent.get(sent.size() - 1);
        assertEquals("stub-mb-key", order.get("pub_key"));
        assertEquals("20", order.get("amount"));
        assertEquals("2", order.get("type"));
        List<Map<String, Object>> all = server.orders();
        assertEquals("unpaid", all.get(all.size() - 1).get("status"));
        // Because the order stayed unpaid, nothing was credited and the balance is still 0.
        assertEquals(0, server.account(user.userId).get("balance"));
    }
}
