/*
 * Covers binding and rebinding the security phone and the password page in both its modes. Each
 * screen is built directly. The test then waits for the layout that fits the account's state,
 * types into fields by name and reads results back from the account map the server keeps. When a
 * test needs an account that already has a phone, bindOnServer binds one through the SDK's own
 * request class, so only the screen under test is driven through its views. SMS codes are read
 * with server.lastSmsCode, so each flow waits for a code to exist before typing it.
 */
package com.nortavo.platform.floatpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.Float.WMFloatMobileBindActivity;
import com.nortavo.platform.activity.Float.WMFloatMobileRebindActivity;
import com.nortavo.platform.activity.Float.WMFloatPassportActivity;
import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.Float.MobileRebindPresenter;
import com.nortavo.platform.request.PassThroughRequest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Bind and rebind the security phone, change or reset the password. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends FloatTestBase {
    /**
     * This counter is added into newMobile so that numbers made within the same microsecond still
     * differ.
     */
    static int mobiles;

    private static String newMobile() {
        // The result is "139" and eight more digits: the microsecond clock plus the counter, taken
        // mod 100,000,000 and zero-padded. A value of 1234567 gives 13901234567.
        return "139" + String.format("%08d", (System.nanoTime() / 1000 + mobiles++) % 100000000);
    }

    private Object account(String key) {
        return server.account(user.userId).get(key);
    }

    private static boolean shows(android.app.Activity activity, String name) {
        return find(activity, name).getVisibility() == View.VISIBLE;
    }

    /** Binds a new mobile to the account the way the SDK's requests do, without the screens. */
    private String bindOnServer() throws Exception {
        final String mobile = newMobile();
        // Starts from the common parameters the SDK sends and adds the mobile. The same map later
        // gets the code, so the bind post carries both.
        Map<String, String> params = CommonUtils.getCommonParams();
        params.put("mobile", mobile);
        // The callback only logs. Success is found by polling the server's state, not through this
        // callback.
        HttpCallback logOnly = new HttpCallback() {
            public void onResponse(HttpEntity entity) {
                System.out.println("setup: " + entity.message);
            }

            public void onFailure(WMError error) {
                System.out.println("setup: " + error);
            }
        };
        new PassThroughRequest().get(SdkConfig.mobileCodeUrl, params, logOnly);
        // The code request runs in the background, so the code is read only once the server has
        // one for this number.
        SdkTestSupport.idleUntil(() -> server.lastSmsCode(mobile) != null);
        params.put("code", server.lastSmsCode(mobile));
        new PassThroughRequest().post(SdkConfig.bindMobileUrl, params, logOnly);
        // The bind counts as done once the server account holds the number; the method returns
        // that number for the test to use.
        SdkTestSupport.idleUntil(() -> mobile.equals(account("mobile")));
        return mobile;
    }

    @Test
    public void bindSecurityPhoneWithCountdownAndMaskedNumber() throws Exception {
        final String mobile = newMobile();
        final WMFloatMobileBindActivity bind = Robolectric.buildActivity(WMFloatMobileBindActivity.class).setup().get();
        // A new account has no phone bound, so the screen opens in its bind layout.
        SdkTestSupport.idleUntil(() -> shows(bind, "wm_bind_mobile_layout"));
        type(bind, "wm_mobile", mobile);
        click(bind, "wm_get_mobile_code");
        // After a code request the send button hides and a countdown starting at 120 seconds takes
        // its place.
        SdkTestSupport.idleUntil(() -> shows(bind, "get_mobile_code_time"));
        assertFalse(shows(bind, "wm_get_mobile_code"));
        assertEquals("倒计时120s", text(bind, "get_mobile_code_time"));

        type(bind, "wm_mobile_code", server.lastSmsCode(mobile));
        click(bind, "set_btn");
        SdkTestSupport.idleUntil(() -> shows(bind, "wm_show_mobile_layout"));
        assertEquals(mobile, account("mobile"));
        // The shown number is the first three digits, five stars, then the digits from index 8 on:
        // 13901234567 shows as 139*****567.
        assertEquals("您的手机号：" + mobile.substring(0, 3) + "*****" + mobile.substring(8), text(bind, "wm_bind_mobile"));
    }

    @Test
    public void rebindChecksTheOldNumberThenSetsTheNewOne() throws Exception {
        final String old = bindOnServer();
        final String fresh = newMobile();
        final WMFloatMobileBindActivity bind = Robolectric.buildActivity(WMFloatMobileBindActivity.class).setup().get();
        // With a phone already bound, the screen opens in its show layout.
        SdkTestSupport.idleUntil(() -> shows(bind, "wm_show_mobile_layout"));
        click(bind, "wm_bind_rebindmobile");
        final WMFloatMobileRebindActivity rebind = started(bind);
        // Rebind starts with the old number filled in and the field locked, so only a code for
        // that number can be sent.
        assertEquals(old, text(rebind, "wm_mobile"));
        assertFalse(find(rebind, "wm_mobile").isEnabled());

        click(rebind, "wm_get_mobile_code");
        SdkTestSupport.idleUntil(() -> shows(rebind, "get_mobile_code_time"));
        type(rebind, "wm_mobile_code", server.lastSmsCode(old));
        click(rebind, "set_btn");
        // Passing the check unlocks the number field, switches the presenter's type from check to
        // rebind and changes the title.
        SdkTestSupport.idleUntil(() -> find(rebind, "wm_mobile").isEnabled());
        assertEquals("rebind", ((MobileRebindPresenter) rebind.presenter).type);
        assertEquals("修改密保手机", text(rebind, "wm_title_name"));

        type(rebind, "wm_mobile", fresh);
        click(rebind, "wm_get_mobile_code");
        SdkTestSupport.idleUntil(() -> server.lastSmsCode(fresh) != null);
        type(rebind, "wm_mobile_code", server.lastSmsCode(fresh));
        click(rebind, "set_btn");
        // In the second stage, a correct code for the new number finishes the activity, and the
        // account then holds the new number.
        SdkTestSupport.idleUntil(rebind::isFinishing);
        assertEquals(fresh, account("mobile"));
    }

    @Test
    public void changePasswordWithTheOldOneOrResetItWithThePhoneCode() throws Exception {
        final WMFloatPassportActivity change = Robolectric.buildActivity(WMFloatPassportActivity.class).setup().get();
        // With no phone bound, the page shows the old-password layout.
        SdkTestSupport.idleUntil(() -> shows(change, "wm_layout_passport"));
        type(change, "wm_old_pass", "pass123");
        type(change, "wm_new_pass", "newpass1");
        type(change, "wm_new_pass_check", "newpass1");
        click(change, "wm_changepass_btn");
        SdkTestSupport.idleUntil(() -> "newpass1".equals(account("password")));

        // Once a phone is bound, a newly built page shows the reset-by-code layout and hides the
        // old-password one.
        final String mobile = bindOnServer();
        final WMFloatPassportActivity reset = Robolectric.buildActivity(WMFloatPassportActivity.class).setup().get();
        SdkTestSupport.idleUntil(() -> shows(reset, "wm_layout_passport_mobile"));
        assertFalse(shows(reset, "wm_layout_passport"));
        click(reset, "wm_get_mobile_code");
        SdkTestSupport.idleUntil(() -> shows(reset, "get_mobile_code_time"));
        type(reset, "wm_mobile_pass", "reset_22");
        type(reset, "wm_mobile_code", server.lastSmsCode(mobile));
        click(reset, "wm_changepass_btn");
        SdkTestSupport.idleUntil(() -> "修改密码成功，返回登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("reset_22", account("password"));
    }

    @Test
    public void inputChecksStopBeforeTheServerAndAWrongOldCodeKeepsCheckMode() throws Exception {
        // The request counts taken before each group show that input failing a check never reaches
        // the server.
        int changes = server.received("/user/changepass").size();
        WMFloatPassportActivity change = Robolectric.buildActivity(WMFloatPassportActivity.class).setup().get();
        SdkTestSupport.idleUntil(() -> shows(change, "wm_layout_passport"));
        // Each row gives the old password, the new one, the repeat and the expected toast. The
        // rows cover an empty old password, repeats that differ, and a new password that the
        // format check rejects.
        String[][] cases = {{"", "newpass1", "newpass1", "旧密码不能为空"},
                {"pass123", "newpass1", "newpass2", "两次输入的新密码不一致"},
                {"pass123", "bad-pw", "bad-pw", "新密码格式错误，只能由数字和下划线组成"}};
        for (String[] c : cases) {
            type(change, "wm_old_pass", c[0]);
            type(change, "wm_new_pass", c[1]);
            type(change, "wm_new_pass_check", c[2]);
            click(change, "wm_changepass_btn");
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(changes, server.received("/user/changepass").size());

        int codes = server.received("/sms/send").size();
        int binds = server.received("/mobile/bind").size();
        WMFloatMobileBindActivity bind = Robolectric.buildActivity(WMFloatMobileBindActivity.class).setup().get();
        // Each row gives the number typed, the button to click and the expected toast. A valid
        // number with an empty code fails at set_btn.
        String[][] mobileCases = {{"", "wm_get_mobile_code", "手机号不能为空"}, {"12345", "wm_get_mobile_code", "手机号格式错误"},
                {newMobile(), "set_btn", "验证码不能为空"}};
        for (String[] c : mobileCases) {
            type(bind, "wm_mobile", c[0]);
            click(bind, c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(codes, server.received("/sms/send").size());
        assertEquals(binds, server.received("/mobile/bind").size());

        String old = bindOnServer();
        // Built directly, the rebind screen takes the old number from its "mobile" extra.
        Intent intent = new Intent().putExtra("mobile", old);
        final WMFloatMobileRebindActivity rebind = Robolectric.buildActivity(WMFloatMobileRebindActivity.class, intent).setup().get();
        // A wrong code brings the server's error toast and leaves the screen in check mode with
        // the number still locked.
        type(rebind, "wm_mobile_code", "000000");
        click(rebind, "set_btn");
        SdkTestSupport.idleUntil(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("check", ((MobileRebindPresenter) rebind.presenter).type);
        assertFalse(find(rebind, "wm_mobile").isEnabled());
    }
}
