/*
 * Covers the real-name check screen. With CERT_LOGIN_CHECK set to 1 in the server config, logging
 * in makes the game start WMCertActivity, which can be passed with a phone code or with a name and
 * ID card. The first test builds the screen twice from the same intent, once for each method, and
 * checks what the server stored. The second test builds the screen with no intent and shows that
 * bad phone or ID input stops at a toast, with no /cert/bind or /sms/send request.
 */
package com.nortavo.platform.login;

import static com.nortavo.platform.login.LoginTestSupport.click;
import static com.nortavo.platform.login.LoginTestSupport.shown;
import static com.nortavo.platform.login.LoginTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.WMCertActivity;
import com.nortavo.platform.model.WMUser;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The real-name check WMPlatform opens at login when the config asks for it. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {

    @Test
    public void realNameCheckAtLoginByMobileCodeAndByIdCard() throws Exception {
        Activity game = SdkTestSupport.initSdk();
        // The override is set before reinit so that the SDK set up again by reinit sees it.
        SdkTestSupport.server.configOverrides.put("CERT_LOGIN_CHECK", 1);
        LoginTestSupport.reinit(game);
        WMUser user = SdkTestSupport.loginAs("cert01", "secret1");
        // The wait only peeks, so the intent stays in the queue for the getNextStartedActivity
        // call that follows.
        SdkTestSupport.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null
                && WMCertActivity.class.getName().equals(shadowOf(game).peekNextStartedActivity().getComponent().getClassName()));
        Intent intent = shadowOf(game).getNextStartedActivity();
        WMCertActivity cert = Robolectric.buildActivity(WMCertActivity.class, intent).setup().get();
        // Opened from login, the screen hides the ID-card close button and shows the phone layout
        // first.
        assertFalse(shown(cert, "wm_idcard_close"));
        assertTrue(shown(cert, "mobile_layout"));

        type(cert, "wm_mobile", "13700137000");
        click(cert, "wm_get_mobilecode");
        SdkTestSupport.idleUntil(() -> shown(cert, "wm_get_mobilecode_time"));
        type(cert, "wm_mobile_code", SdkTestSupport.server.lastSmsCode("13700137000"));
        click(cert, "wm_commit");
        SdkTestSupport.idleUntil(() -> cert.isFinishing());
        // A passed phone check stores the number on the server's account.
        Map<String, Object> account = SdkTestSupport.server.account(user.userId);
        assertEquals("13700137000", account.get("mobile"));

        // A second screen is built from the same intent and switched to the ID-card layout to test
        // the other way through.
        WMCertActivity idCert = Robolectric.buildActivity(WMCertActivity.class, intent).setup().get();
        click(idCert, "wm_changeto_idcard");
        assertTrue(shown(idCert, "idcard_layout"));
        type(idCert, "wm_realname", "张三");
        type(idCert, "wm_idcard", "11010519491231002X");
        click(idCert, "wm_commit");
        SdkTestSupport.idleUntil(() -> idCert.isFinishing());
        assertEquals("11010519491231002X", SdkTestSupport.server.account(user.userId).get("idcard"));
    }

    @Test
    public void checkRejectsBadInputBeforeTheServer() throws Exception {
        SdkTestSupport.initSdk();
        SdkTestSupport.loginAs("cert02", "secret1");
        // The two endpoint counts are added together, so a request to either one would raise the
        // sum.
        int before = SdkTestSupport.server.received("/cert/bind").size() + SdkTestSupport.server.received("/sms/send").size();
        WMCertActivity cert = Robolectric.buildActivity(WMCertActivity.class).setup().get();
        // The number has ten digits, one short of a valid number, so the code button stops at the
        // format toast.
        type(cert, "wm_mobile", "1370013700");
        click(cert, "wm_get_mobilecode");
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        click(cert, "wm_changeto_idcard");
        type(cert, "wm_realname", "张三");
        // The first ID number has 18 digits yet is still rejected as not valid, and an empty field
        // gets its own toast.
        String[][] cases = {{"110105194912310021", "请输入有效的身份证号"}, {"", "身份证号不能为空"}};
        for (String[] c : cases) {
            type(cert, "wm_idcard", c[0]);
            click(cert, "wm_commit");
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // The screen stays open, and the server has received nothing new.
        assertFalse(cert.isFinishing());
        assertEquals(before, SdkTestSupport.server.received("/cert/bind").size() + SdkTestSupport.server.received("/sms/send").size());
    }
}
