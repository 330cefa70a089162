/*
 * Drives the SDK login screen through Robolectric against SdkTestSupport.server. Each test calls
 * WMPlatform.login through LoginTestSupport.login, then fills and clicks views by resource id
 * name. It then checks what the server received, what UserDbHelper and AutoLoginStore hold, and
 * which user the game's GameListener got. SdkTestSupport.initSdk runs before every test and
 * returns the game activity. The server's request log is read through received and last, so
 * assertions look at the newest request to a path. With no account saved on the device the
 * registration choice shows first; once accounts are saved, the login panel opens directly.
 */
package com.nortavo.platform.login;

import static com.nortavo.platform.SdkTestSupport.register;
import static com.nortavo.platform.login.LoginTestSupport.advance;
import static com.nortavo.platform.login.LoginTestSupport.click;
import static com.nortavo.platform.login.LoginTestSupport.login;
import static com.nortavo.platform.login.LoginTestSupport.open;
import static com.nortavo.platform.login.LoginTestSupport.registerMobile;
import static com.nortavo.platform.login.LoginTestSupport.saveOnDevice;
import static com.nortavo.platform.login.LoginTestSupport.shown;
import static com.nortavo.platform.login.LoginTestSupport.type;
import static com.nortavo.platform.login.LoginTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortavo.platform.SdkTestSupport;
import com.nortavo.platform.activity.WMLoginActivity;
import com.nortavo.platform.activity.WMWebViewActivity;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.UserDbHelper;
import com.nortavo.platform.login.LoginTestSupport.GameListener;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.WMUser;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** The login screen WMPlatform.login opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * The activity SdkTestSupport.initSdk returns; every login call and every started screen is
     * launched from it.
     */
    private Activity game;
    /**
     * Its user stays null until onLoginCompleted fires, which the completion asserts rely on; a
     * test that logs in twice makes a second listener.
     */
    private final GameListener listener = new GameListener();

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.initSdk();
    }

    /**
     * Parameter maps the server logged for a path; last treats the final entry as the newest
     * request.
     */
    private static List<Map<String, String>> received(String path) {
        return SdkTestSupport.server.received(path);
    }

    private static Map<String, String> last(String path) {
        // On a path that got no request this is get(-1), which throws IndexOutOfBoundsException,
        // so a missing call fails the test here.
        List<Map<String, String>> all = received(path);
        return all.get(all.size() - 1);
    }

    /**
     * Sums the requests to the four endpoints the login and registration forms post to; comparing
     * the sum before and after shows whether any input reached the server. /user/authlogin and
     * /user/fologin are not counted.
     */
    private static int requests() {
        return received("/user/login").size() + received("/user/reg").size() + received("/sms/send").size()
                + received("/user/mobileauth").size();
    }

    /** First start: the registration choice shows; "login" leads to the account panel. */
    private WMLoginActivity openLoginPanel() {
        // Asserts at each step, so a failure tells whether the choice screen or the login panel
        // did not appear.
        WMLoginActivity screen = login(game, listener, WMLoginActivity.class);
        assertTrue(shown(screen, "reg_type_choose_layout"));
        click(screen, "reg_type_choose_login");
        assertTrue(shown(screen, "login_layout"));
        return screen;
    }

    @Test
    public void accountLoginWithTheAutoLoginBox() throws Exception {
        // The choice screen still opens first, so register leaves no account saved on the device.
        register("player01", "secret1");
        WMLoginActivity screen = openLoginPanel();
        type(screen, "login_account_et", "player01");
        type(screen, "login_pwd_et", "secret1");
        // Ticks the auto-login option; after the login, AutoLoginStore must hold "1" and
        // SdkContext.autoLogin must be true.
        click(screen, "auto_login_text");
        click(screen, "login_commit");
        listener.await();

        assertEquals("player01", listener.user.userName);
        assertEquals("secret1", last("/user/login").get("password"));
        // The device database keeps the token the game received; a later token login reads that
        // token.
        assertEquals(listener.user.token, UserDbHelper.getInstance().findByUserName("player01").token);
        assertEquals("1", AutoLoginStore.getAutoLogin(game));
        assertTrue(SdkContext.getInstance().autoLogin);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savedAccountsDropdownDeleteAndPickLogsInByToken() throws Exception {
        // saveOnDevice returns the user that register produced, so the first account's id and
        // token stay at hand for the token-login checks below.
        WMUser first = saveOnDevice(register("saved01", "secret1"));
        // Counted after the first registration but before the second, so the equality at the end
        // shows that the second registration and both token logins sent nothing to /user/login.
        int loginsBefore = received("/user/login").size();
        saveOnDevice(register("saved02", "secret2"));
        // With accounts saved, the login panel opens straight away, prefilled with saved02.
        WMLoginActivity screen = login(game, listener, WMLoginActivity.class);
        assertTrue(shown(screen, "login_layout"));
        assertEquals("saved02", ((TextView) view(screen, "login_account_et")).getText().toString());

        click(screen, "login_arrow_btn");
        // The arrow shows a PopupWindow whose content is a ListView of the saved accounts, taken
        // from the application shadow's latest popup.
        ListView list = (ListView) latestPopup().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is saved02 here; deleting it removes it from the database, and the field falls
        // back to the remaining account, saved01.
        list.getAdapter().getView(1, null, list).findViewById(ResourceUtil.getId(screen, "delete")).performClick();
        assertNull(UserDbHelper.getInstance().findByUserName("saved02"));
        assertEquals("saved01", ((TextView) view(screen, "login_account_et")).getText().toString());

        click(screen, "login_arrow_btn");
        list = (ListView) latestPopup().getContentView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Picking a row by its text closes the popup; login_commit then logs in with the saved
        // token instead of a password.
        row.findViewById(ResourceUtil.getId(screen, "textview")).performClick();
        assertFalse(latestPopup().isShowing());
        click(screen, "login_commit");
        listener.await();

        assertEquals(first.userId, listener.user.userId);
        // A token login goes to /user/authlogin with the saved token and tokenlogin set to "1".
        Map<String, String> sent = last("/user/authlogin");
        assertEquals(first.token, sent.get("token"));
        assertEquals("1", sent.get("tokenlogin"));
        assertEquals(loginsBefore, received("/user/login").size());

        // deleting the account shown leaves the one filled in its place ready to log in by token
        WMUser third = saveOnDevice(register("saved03", "secret3"));
        // Reset before the second WMPlatform.login call; LoginTestSupport.login asserts that this
        // call starts WMLoginActivity.
        SdkContext.getInstance().autoLogin = false;
        GameListener again = new GameListener();
        screen = login(game, again, WMLoginActivity.class);
        assertEquals("saved01", ((TextView) view(screen, "login_account_et")).getText().toString());
        click(screen, "login_arrow_btn");
        list = (ListView) latestPopup().getContentView();
        // Row 0 is now saved01, the account in the field; deleting it fills in saved03, and commit
        // logs saved03 in by token.
        list.getAdapter().getView(0, null, list).findViewById(ResourceUtil.getId(screen, "delete")).performClick();
        assertEquals("saved03", ((TextView) view(screen, "login_account_et")).getText().toString());
        click(screen, "login_commit");
        again.await();
        assertEquals(third.userId, again.user.userId);
        assertEquals(loginsBefore, received("/user/login").size());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void oneClickRegistrationCompletesLoginWhenTheDialogCloses() throws Exception {
        // Granted through the application shadow before registering, so a check for this
        // permission finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WMLoginActivity screen = login(game, listener, WMLoginActivity.class);
        click(screen, "reg_type_choose_account");
        // The one-click form fills in a generated account name, which the test reads to compare
        // with what the server got.
        String name = ((TextView) view(screen, "reg_account_et")).getText().toString();
        click(screen, "reg_account_commit");
        // Registration ends in an AlertDialog, so the test waits for the dialog rather than for
        // the listener.
        SdkTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(name, last("/user/reg").get("username"));
        assertTrue(UserDbHelper.getInstance().findByUserName(name) != null);
        // Registration alone does not reach the game; the user is delivered only after the
        // dialog's positive button.
        assertNull(listener.user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // advance(0) runs work already posted to the main looper without moving the clock; the
        // login completes there.
        advance(0);
        assertEquals(name, listener.user.userName);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mobileRegistrationWithSmsCodeAndCountdown() throws Exception {
        WMLoginActivity screen = login(game, listener, WMLoginActivity.class);
        click(screen, "reg_type_choose_mobile");
        type(screen, "reg_mobile_et", "13800138000");
        click(screen, "reg_mobile_get_code");
        // The code request is asynchronous; the countdown label replacing the button marks its
        // answer.
        SdkTestSupport.idleUntil(() -> shown(screen, "reg_mobile_get_code_time"));
        assertFalse(shown(screen, "reg_mobile_get_code"));
        // One second of looper time later, the label reads 119 seconds.
        advance(1000);
        assertEquals("倒计时119s", ((TextView) view(screen, "reg_mobile_get_code_time")).getText().toString());

        // The code comes from the server's record of the last SMS sent to that number.
        type(screen, "reg_mobile_code_et", SdkTestSupport.server.lastSmsCode("13800138000"));
        type(screen, "reg_mobile_pwd_et", "secret1");
        click(screen, "reg_mobile_commit");
        listener.await();
        assertEquals("13800138000", listener.user.userName);
        // The server account created by this registration has the mobile bound to it.
        assertEquals("13800138000", SdkTestSupport.server.account(listener.user.userId).get("mobile"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void findPasswordBySmsCode() throws Exception {
        // registerMobile creates the account on the server only, so openLoginPanel still finds the
        // choice screen first.
        String uid = registerMobile("13900139000", "secret1").userId;
        WMLoginActivity screen = openLoginPanel();
        click(screen, "login_forgetpwd");
        assertTrue(shown(screen, "findpwd_layout"));
        type(screen, "findpwd_mobile_et", "13900139000");
        click(screen, "findpwd_get_code");
        SdkTestSupport.idleUntil(() -> shown(screen, "findpwd_get_code_time"));
        type(screen, "findpwd_code_et", SdkTestSupport.server.lastSmsCode("13900139000"));
        type(screen, "findpwd_pwd_et", "newpass1");
        click(screen, "findpwd_commit");
        // Waits first on the server state, then on the panel switching back to login, because both
        // follow asynchronous replies; the toast then reports that the reset succeeded.
        SdkTestSupport.idleUntil(() -> "newpass1".equals(SdkTestSupport.server.account(uid).get("password")));
        SdkTestSupport.idleUntil(() -> shown(screen, "login_layout"));
        assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foUserLogin() throws Exception {
        register("fouser01", "secret1");
        WMLoginActivity screen = openLoginPanel();
        // The fo panel is reached from the login panel and posts to /user/fologin.
        click(screen, "login_fouserlogin_btn");
        assertTrue(shown(screen, "fologin_layout"));
        type(screen, "fologin_account_et", "fouser01");
        type(screen, "fologin_pwd_et", "secret1");
        click(screen, "fologin_commit");
        listener.await();
        assertEquals("fouser01", listener.user.userName);
        assertEquals("fouser01", last("/user/fologin").get("username"));
        // This login path leaves the auto-login flag at "0".
        assertEquals("0", AutoLoginStore.getAutoLogin(game));
        assertTrue(screen.isFinishing());
        // A further login call must still start WMLoginActivity; LoginTestSupport.login asserts
        // the class.
        login(game, new GameListener(), WMLoginActivity.class);
    }

    @Test
    public void agreementLinkOpensTheWebPage() throws Exception {
        WMLoginActivity screen = login(game, listener, WMLoginActivity.class);
        click(screen, "reg_type_choose_account");
        click(screen, "reg_account_agreement_detail");
        // Builds the activity from the intent the login screen started.
        WMWebViewActivity page = open(screen, WMWebViewActivity.class);
        String url = page.getIntent().getStringExtra("url");
        // The url arrives as the "url" extra, and the web view loads it unchanged.
        assertTrue(url.contains("agreement"));
        assertEquals(url, shadowOf((WebView) view(page, "htp_webview")).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        click(page, "htp_back");
        assertTrue(page.isFinishing());

        // one back key press (down and up, as the web view hands them to its key listener) goes
        // back one page
        WebView web = view(page, "htp_webview");
        // Three extra history entries give the web view somewhere to go back to.
        for (int i = 1; i <= 3; i++) {
            shadowOf(web).pushEntryToHistory(url + "?p=" + i);
        }
        // WebView has no getter for its key listener, so it is read by reflection from View's
        // private ListenerInfo; both field names belong to the Android framework.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The down and up of one press together call goBack once, so only one of the two events
        // acts.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // https pages open; a url of another scheme closes the page unloaded
        page = webPage("https://login.platform.example/reg/agreement/");
        assertFalse(page.isFinishing());
        page = webPage("ftp://login.platform.example/reg/agreement/");
        assertTrue(page.isFinishing());
        // A url with a scheme other than https is never loaded.
        assertNull(shadowOf((WebView) view(page, "htp_webview")).getLastLoadedUrl());
    }

    private WMWebViewActivity webPage(String url) {
        // setup runs create, start and resume, so a finish during any of them already shows on
        // isFinishing.
        Intent intent = new Intent(game, WMWebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WMWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void validationStopsBadInputBeforeTheServer() throws Exception {
        // Password limits of 8 to 12 characters take effect only once the SDK reads its config,
        // hence reinit before counting requests.
        SdkTestSupport.server.configOverrides.put("PWDMINLENGTH", 8);
        SdkTestSupport.server.configOverrides.put("PWDMAXLENGTH", 12);
        LoginTestSupport.reinit(game);
        int before = requests();
        WMLoginActivity screen = openLoginPanel();
        // Each row is account, password and expected toast; with limits of 8 to 12, "1234567" has
        // 7 characters and is too short, and "1234567890123" has 13 and is too long.
        String[][] logins = {{"", "secret1", "用户名不能为空"}, {"a!", "secret1", "用户名格式错误，请重新输入"},
                {"player01", "", "密码不能为空"}, {"player01", "1234567", "密码长度过短"},
                {"player01", "1234567890123", "密码长度超限制"}};
        for (String[] c : logins) {
            type(screen, "login_account_et", c[0]);
            type(screen, "login_pwd_et", c[1]);
            click(screen, "login_commit");
            // Checked right after the click, since the rejection happens before any request is
            // sent.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        click(screen, "login_accountreg_btn");
        // Toggles the agreement so it is unaccepted, and the commit stops with a toast.
        click(screen, "reg_account_agreement_txt");
        click(screen, "reg_account_commit");
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());

        click(screen, "account_reg_back");
        click(screen, "login_mobilereg_btn");
        // This number fails the format check before any code is requested.
        type(screen, "reg_mobile_et", "12800138000");
        click(screen, "reg_mobile_get_code");
        assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
        type(screen, "reg_mobile_et", "13800138000");
        type(screen, "reg_mobile_pwd_et", "secret12");
        type(screen, "reg_mobile_code_et", "123456");
        // Every other field is valid here, so only the unaccepted agreement stops the commit.
        click(screen, "reg_mobile_agreement_txt");
        click(screen, "reg_mobile_commit");
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());

        // The count is unchanged: none of the rejected inputs reached the four endpoints.
        assertEquals(before, requests());
    }
}
