/*
 * Drives the message center and the gift center against the account data the server keeps. The
 * mail test sends one mail on top of the account's welcome mail, then opens it, watches the
 * server's read flag, fires the clickable spans made from the copy tags and removes the mail. The
 * gift test claims the first gift and compares both the dialog and the clipboard with the code the
 * server stored. mails() and clipboard() read server and system data back directly, so the checks
 * do not rest on views alone.
 */
package com.nortavo.platform.floatpanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.Float.WMFloatEmailActivity;
import com.nortavo.platform.activity.Float.WMFloatGiftActivity;
import com.nortavo.platform.common.ResourceUtil;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The message center and the gift center. */
@RunWith(RobolectricTestRunner.class)
public class MailGiftTest extends FloatTestBase {
    private String clipboard() {
        // This throws if the clipboard holds no text, so it is only called after a copy or after
        // an explicit setText.
        return ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> mails() {
        return (List<Map<String, Object>>) server.account(user.userId).get("mails");
    }

    @Test
    public void messageCenterListsOpensMarksReadCopiesAndRemoves() throws Exception {
        // The body holds two copy tags, one with a data attribute and a colour and one with
        // neither. With the welcome mail, the list then has two rows.
        server.sendMail(user.userId, "礼包到账", "您的卡号：<copy data=\"CARD-42\" color=\"#f00\">CARD-42</copy>，<copy>客服</copy>");
        final WMFloatEmailActivity mail = Robolectric.buildActivity(WMFloatEmailActivity.class).setup().get();
        final ListView list = find(mail, "wm_email_list");
        SdkTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, find(mail, "wm_email_detail").getVisibility());
        assertEquals("礼包到账", text(mail, "email_detail_title"));
        // Opening a mail makes the server mark it read. The server stores the flag as an Integer,
        // so it is compared with Integer.valueOf(1).
        SdkTestSupport.idleUntil(() -> Integer.valueOf(1).equals(mails().get(0).get("has_read")));

        TextView content = find(mail, "email_detail_content");
        Spanned spanned = (Spanned) content.getText();
        // The span is taken from under the tag's visible text; 7 is the length of "CARD-42".
        int at = spanned.toString().indexOf("CARD-42");
        spanned.getSpans(at, at + 7, ClickableSpan.class)[0].onClick(content);
        assertEquals("CARD-42", clipboard());
        // a copy tag without data copies nothing, not the tag before it
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setText("none");
        at = spanned.toString().indexOf("客服");
        // 2 is the length of the second tag's visible text.
        spanned.getSpans(at, at + 2, ClickableSpan.class)[0].onClick(content);
        assertEquals("none", clipboard());

        click(mail, "remove_email_btn");
        // The removal has to reach both the server's list and the adapter, and the list stays
        // visible with the one mail left.
        SdkTestSupport.idleUntil(() -> mails().size() == 1 && list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void giftCenterClaimShowsTheCodeAndCopiesIt() throws Exception {
        final WMFloatGiftActivity gifts = Robolectric.buildActivity(WMFloatGiftActivity.class).setup().get();
        final ListView list = find(gifts, "wm_gift_list");
        SdkTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Row 0 is built straight from the adapter, so the test does not depend on the ListView
        // having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新手礼包", ((TextView) row.findViewById(ResourceUtil.getId(gifts, "wm_gift_title"))).getText().toString());
        row.findViewById(ResourceUtil.getId(gifts, "wm_gift_get")).performClick();
        // A progress dialog comes up first, so the wait goes on until the latest dialog is an
        // AlertDialog that is not a ProgressDialog.
        SdkTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The account has claimed exactly one gift, so the first value in its gifts map is that
        // gift's code.
        String code = String.valueOf(((Map<?, ?>) server.account(user.userId).get("gifts")).values().iterator().next());
        assertEquals(code, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button copies the code; the idle lets any posted work finish before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, clipboard());
    }
}
