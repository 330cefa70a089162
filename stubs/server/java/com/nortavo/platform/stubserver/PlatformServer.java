/*
 * Stand-in for the platform's server: the HTTP side the SDK talks to (remote config, accounts,
 * SMS codes, mobile binding, real name, gifts, mails, float panel, reports, pay). In-memory,
 * loopback only; for tests and local runs, not the real service.
 */
package com.nortavo.platform.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlatformServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
    private static final String CHANNELS = "1,2,3,4,5,8";

    /** Put over the config answer, e.g. configOverrides.put("CERT_PAY_CHECK", 1). */
    public final Map<String, Object> configOverrides = new ConcurrentHashMap<>();
    /** Put over the pay control answer, e.g. payControlOverrides.put("pay_ch_config", "2,3"). */
    public final Map<String, Object> payControlOverrides = new ConcurrentHashMap<>();

    private interface Handler { Object handle(Map<String, String> p) throws Exception; }

    private interface UserHandler { Object handle(Map<String, String> p, Account a) throws Exception; }

    /** Thrown by check() and friends; answered as {errno, errmsg}. */
    private static final class Fail extends RuntimeException {
        final int errno;
        Fail(int errno, String msg) { super(msg); this.errno = errno; }
    }

    private static final class Raw {
        final String type; final byte[] body;
        Raw(String type, byte[] body) { this.type = type; this.body = body; }
    }

    private static final class Account {
        String uid, username, password, mobile, realName, idcard, signDay;
        int balance, credited, redpacket;
        boolean oldMobileChecked;
        final Map<String, String> tokens = new LinkedHashMap<>(); // token -> tokenTime
        final List<Item> mails = new ArrayList<>();
        final Set<Integer> newsRead = new HashSet<>();
        final Map<Integer, String> giftCodes = new HashMap<>();
    }

    /** A mail, a news item or a gift (remain = codes left). */
    private static final class Item {
        final int id; final String title, content, addTime = now(); int hasRead, remain;
        Item(int id, String title, String content) { this.id = id; this.title = title; this.content = content; }
    }

    private final int requestedPort;
    private volatile String socketUrl = "http://127.0.0.1:8766";
    private HttpServer http;
    private ExecutorService pool;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, String> keyPaths = new LinkedHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Item> gifts = new ArrayList<>(), news = new ArrayList<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private int nextUid = 10001, nextId = 1;

    /** port 0 = pick a free one. */
    public PlatformServer(int port) {
        requestedPort = port;
        routes();
        addGift("新手礼包", "金币x1000、体力x50", 100);
        addGift("每日礼包", "金币x200", 100);
        addGift("VIP礼包", "钻石x20", 3);
        addNews("开服公告", "新服今日10点开启，欢迎体验。");
        addNews("维护公告", "每周二凌晨2点至4点例行维护。");
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        log("START platform " + baseUrl() + " config=" + configUrl());
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); pool.shutdownNow(); http = null; }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The URL to put into SdkConfig.primaryConfigUrl. */
    public String configUrl() { return baseUrl() + "/cfg/index/"; }

    /** SOCKET_URL given by the config (the presence server's url()). */
    public void setSocketUrl(String url) { socketUrl = url; }

    /** The URL the config gives for a key, e.g. urlOf("LOGIN_URL"). */
    public String urlOf(String key) { return baseUrl() + keyPaths.get(key); }

    // ---- test helpers

    public List<String> log() { return new ArrayList<>(log); }

    /** The last SMS code "sent" to this mobile, read back from the log; null if none. */
    public String lastSmsCode(String mobile) {
        List<String> lines = log();
        String prefix = "SMS mobile=" + mobile + " code=";
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix)) return lines.get(i).substring(prefix.length()).split(" ")[0];
        }
        return null;
    }

    /** Adds coins to an account, the only way it gets paid; returns the new balance. */
    public synchronized int credit(String uid, int amount) {
        Account a = need(uid);
        a.balance += amount;
        a.credited += amount;
        log("CREDIT uid=" + uid + " amount=" + amount + " balance=" + a.balance);
        return a.balance;
    }

    public synchronized void setRedPacket(String uid, int amount) { need(uid).redpacket = amount; }

    /** Marks a third-party order paid; only a test's own call does this. */
    public synchronized boolean markPaid(String orderNo) {
        Map<String, Object> o = orders.get(orderNo);
        if (o != null) { o.put("status", "paid"); log("PAID order=" + orderNo); }
        return o != null;
    }

    /** All orders: order_no, uid, type, amount, status (unpaid/paid), orderno_app, psid, extra. */
    public synchronized List<Map<String, Object>> orders() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) out.add(new LinkedHashMap<>(o));
        return out;
    }

    public synchronized String uidOf(String username) {
        Account a = byName(username);
        return a == null ? null : a.uid;
    }

    /** Snapshot: uid, username, password, mobile, balance, redpacket, realName, idcard, tokens, mails, gifts. */
    public synchronized Map<String, Object> account(String uid) {
        Account a = accounts.get(uid);
        return a == null ? null : map("uid", a.uid, "username", a.username, "password", a.password,
                "mobile", a.mobile, "balance", a.balance, "redpacket", a.redpacket, "realName", a.realName,
                "idcard", a.idcard, "tokens", new ArrayList<>(a.tokens.keySet()), "mails", mailRows(a),
                "gifts", new HashMap<>(a.giftCodes));
    }

    public synchronized int sendMail(String uid, String title, String content) {
        Item m = new Item(nextId++, title, content);
        need(uid).mails.add(m);
        log("MAIL uid=" + uid + " id=" + m.id + " title=" + title);
        return m.id;
    }

    public synchronized int addGift(String title, String content, int count) {
        Item g = new Item(nextId++, title, content);
        g.remain = count;
        gifts.add(g);
        return g.id;
    }

    public synchronized int addNews(String title, String content) {
        Item n = new Item(nextId++, title, content);
        news.add(n);
        return n.id;
    }

    /** Param maps received on a path, e.g. received("/user/login"). */
    public List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.<Map<String, String>>emptyList()));
    }

    public List<Map<String, String>> statistics() { return received("/stat/report"); }

    public List<Map<String, String>> analytics() { return received("/stat/analytics"); }

    public List<Map<String, String>> exceptions() { return received("/stat/exception"); }

    // ---- routes

    private void route(String key, String path, Handler h) {
        if (key != null) keyPaths.put(key, path);
        handlers.put(path, h);
    }

    /** A route for a logged-in caller (see user()); errno 1000 otherwise. */
    private void authed(String key, String path, UserHandler h) {
        route(key, path, p -> {
            Account a = user(p);
            check(a != null, 1000, "请先登录");
            return h.handle(p, a);
        });
    }

    private void routes() {
        route(null, "/cfg/index/", p -> ok("ok", config()));
        route(null, "/static/", p -> new Raw("image/png", PNG));
        route("API_URL", "/api/", p -> ok("ok", map("time", System.currentTimeMillis() / 1000)));
        route("STAT_API_URL", "/stat/analytics", p -> ok("上报成功", null));
        route("STATISTICS_URL", "/stat/report", p -> ok("上报成功", null));
        route("EXCEPTION_UPLOAD_URL", "/stat/exception", p -> ok("上报成功", null));
        route("REG_URL", "/user/reg", this::register);
        route("LOGIN_URL", "/user/login", this::login);
        route("FOLOGIN_URL", "/user/fologin", this::login);
        route("AUTH_LOGIN_URL", "/user/authlogin", this::authLogin);
        route("MOBILE_AUTH_URL", "/user/mobileauth", this::mobileAuth);
        route("FINDPASS_URL", "/user/findpass", this::findPass);
        route("CHANGEPASS_URL", "/user/changepass", this::changePass);
        route("MOBILE_CODE_URL", "/sms/send", this::sendSms);
        authed("GETBINDMOBIKLE_URL", "/mobile/get", this::getBindMobile);
        authed("BINDMOBIKLE_URL", "/mobile/bind", this::bindMobile);
        authed("CHECK_MOBILECODE_URL", "/mobile/checkcode", this::checkMobileCode);
        authed("REBINDMOBIKLE_URL", "/mobile/rebind", this::rebindMobile);
        route("CHECK_IDCARD_URL", "/cert/check", this::checkIdcard);
        authed("BIND_IDCARD_URL", "/cert/bind", this::bindIdcard);
        route("GIFTLIST_URL", "/gift/list", this::giftList);
        authed("GETGIFT_URL", "/gift/get", this::getGift);
        authed("USER_EMAIL_URL", "/mail/list", this::mailList);
        authed("USER_EMAIL_READ_URL", "/mail/read", (p, a) -> mailUpdate(p, a, false));
        authed("USER_EMAIL_REMOVE_URL", "/mail/remove", (p, a) -> mailUpdate(p, a, true));
        route("USER_NEW_EMAIL_CHECK_URL", "/mail/check/", this::mailCheck); // the SDK appends the app id
        route("NEWS_URL", "/news/list", this::newsList);
        authed("USER_NEWS_READ_URL", "/news/read", this::newsRead);
        route("FLOATPANEL_MENU_URL", "/panel/menu", this::menu);
        authed("FLOATPANEL_USERINFO_URL", "/panel/userinfo", this::userInfo);
        authed("PAY_CONTROL_URL", "/pay/control", this::payControl);
        authed("PAY_ORDER_URL", "/pay/order", this::payOrder);
        authed("PAY_WUMINGB_URL", "/pay/coin", this::coinBalance);
        for (String k : new String[]{"USER_REDPACKET_URL", "USER_REDPACKET_INFO_URL", "USER_SIGN_URL", "USER_VIP_URL", null}) {
            String name = k == null ? "news" : k.substring(5, k.length() - 4).replace("_", "").toLowerCase();
            route(k, "/page/" + name, p -> page(name, p));
        }
    }

    private Map<String, Object> config() {
        Map<String, Object> d = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : keyPaths.entrySet()) d.put(e.getKey(), baseUrl() + e.getValue());
        d.putAll(map("SOCKET_URL", socketUrl, "PAY_MB_KEY", "stub-mb-key", "PWDMINLENGTH", 6, "PWDMAXLENGTH", 20,
                "SDK_NEWS_POS", 0, "CERT_LOGIN_CHECK", 0, "CERT_LOGIN_DELAY_TIME", 0, "CERT_LOGIN_CLOSABLE", 0,
                "CERT_PAY_CHECK", 0, "CERT_PAY_LIMIT_MONEY", 0, "CERT_PAY_CLOSABLE", 0));
        d.putAll(configOverrides);
        return d;
    }

    // ---- accounts

    private Object register(Map<String, String> p) {
        String username = p.get("username"), password = p.get("password");
        boolean oneClick = empty(username); // one-click: the server makes the account up
        if (oneClick) {
            do { username = "nt" + digits(6); } while (byName(username) != null);
            if (empty(password)) password = digits(8);
        }
        check(username.matches("[A-Za-z0-9_]{4,20}"), 1001, "用户名格式错误");
        checkPassword(password);
        check(byName(username) == null, 1003, "用户名已存在");
        Map<String, Object> d = loginData(create(username, password, null), p);
        if (oneClick) d.put("password", password);
        return ok("注册成功", d);
    }

    private Object login(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) a = byMobile(p.get("username"));
        check(a != null, 1004, "用户不存在");
        check(a.password.equals(p.get("password")), 1005, "密码错误");
        return ok("登录成功", loginData(a, p));
    }

    private Object authLogin(Map<String, String> p) {
        Account a = accounts.get(p.get("uid"));
        String token = or(p.get("token"), "");
        check(a != null, 1004, "用户不存在");
        check(a.tokens.containsKey(token), 1006, "登录已失效，请重新登录");
        return ok("登录成功", map("uid", a.uid, "username", a.username, "token", token,
                "tokenTime", a.tokens.get(token), "client", or(p.get("client"), "android")));
    }

    /** Registers by mobile + SMS code, or logs in when the mobile already has an account. */
    private Object mobileAuth(Map<String, String> p) {
        String mobile = mobile(p);
        Account a = byMobile(mobile);
        if (a == null) {
            checkPassword(p.get("password"));
            check(byName(mobile) == null, 1003, "用户名已存在");
        }
        takeCode(mobile, p);
        return ok("登录成功", loginData(a != null ? a : create(mobile, p.get("password"), mobile), p));
    }

    private Object findPass(Map<String, String> p) {
        Account a = byMobile(p.get("mobile"));
        check(a != null, 2003, "该手机号未绑定账号");
        checkPassword(p.get("password"));
        takeCode(a.mobile, p);
        a.password = p.get("password");
        return ok("密码重置成功", map("uid", a.uid, "username", a.username));
    }

    private Object changePass(Map<String, String> p) {
        Account a = empty(p.get("username")) ? user(p) : byName(p.get("username"));
        check(a != null, 1004, "用户不存在");
        check(a.password.equals(or(p.get("oldpassword"), p.get("old_password"))), 1007, "原密码错误");
        checkPassword(p.get("password"));
        a.password = p.get("password");
        return ok("密码修改成功", null);
    }

    // ---- SMS, mobile binding, real name

    private Object sendSms(Map<String, String> p) {
        String mobile = mobile(p), code = digits(6);
        smsCodes.put(mobile, code);
        log("SMS mobile=" + mobile + " code=" + code + " type=" + or(p.get("type"), or(p.get("bindtype"), "code")));
        return ok("验证码已发送", map("mobile", mobile));
    }

    /** Bound: errno 0 with the mobile as errmsg and in data.mobile; unbound: errno 2004. */
    private Object getBindMobile(Map<String, String> p, Account a) {
        return a.mobile == null ? err(2004, "未绑定手机", map("mobile", "")) : ok(a.mobile, map("mobile", a.mobile));
    }

    private Object bindMobile(Map<String, String> p, Account a) {
        String mobile = mobile(p);
        check(byMobile(mobile) == null || byMobile(mobile) == a, 2005, "该手机号已被其他账号绑定");
        check(a.mobile == null || a.mobile.equals(mobile), 2006, "已绑定其他手机，请使用换绑");
        takeCode(mobile, p);
        a.mobile = mobile;
        return ok("绑定成功", map("mobile", mobile));
    }

    /** Step 1 of a rebind: the code sent to the bound mobile. */
    private Object checkMobileCode(Map<String, String> p, Account a) {
        check(a.mobile != null, 2004, "未绑定手机");
        check(a.mobile.equals(or(p.get("mobile"), a.mobile)), 2007, "手机号与绑定手机不一致");
        takeCode(a.mobile, p);
        a.oldMobileChecked = true;
        return ok("验证成功", map("mobile", a.mobile));
    }

    private Object rebindMobile(Map<String, String> p, Account a) {
        check(a.mobile == null || a.oldMobileChecked, 2008, "请先验证原手机号");
        String mobile = mobile(p);
        check(!mobile.equals(a.mobile), 2009, "新手机号与原手机号相同");
        check(byMobile(mobile) == null, 2005, "该手机号已被其他账号绑定");
        takeCode(mobile, p);
        a.mobile = mobile;
        a.oldMobileChecked = false;
        return ok("换绑成功", map("mobile", mobile));
    }

    /** With idcard: checks the number. Without: the caller's real-name state. */
    private Object checkIdcard(Map<String, String> p) {
        Account a = user(p);
        String id = or(p.get("idcard"), p.get("id_card"));
        check(a != null || id != null, 1000, "请先登录");
        if (id != null) checkIdNumber(id, a);
        return ok(id != null ? "证件号码有效" : a.idcard != null ? "已实名认证" : "未实名认证", a == null ? null : certState(a));
    }

    private Object bindIdcard(Map<String, String> p, Account a) {
        String name = or(p.get("name"), p.get("realname")), id = or(p.get("idcard"), p.get("id_card"));
        check(name != null, 3003, "姓名不能为空");
        checkIdNumber(id, a);
        a.realName = name;
        a.idcard = id.toUpperCase();
        return ok("实名认证成功", certState(a));
    }

    private void checkIdNumber(String id, Account self) {
        check(id != null && id.matches("\\d{17}[\\dXx]"), 3001, "身份证号格式错误");
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        check("10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17)), 3001, "身份证号格式错误");
        for (Account o : accounts.values()) check(o == self || !id.equalsIgnoreCase(o.idcard), 3002, "该身份证号已被使用");
    }

    private Map<String, Object> certState(Account a) {
        return map("is_real_user", a.idcard != null ? 1 : 0, "mobile_auth", a.mobile != null ? 1 : 0, "name", or(a.realName, ""),
                "idcard", a.idcard == null ? "" : a.idcard.substring(0, 4) + "**********" + a.idcard.substring(14));
    }

    // ---- gifts, mails, news, panel

    private Object giftList(Map<String, String> p) {
        Account a = user(p);
        List<Object> rows = new ArrayList<>();
        for (Item g : gifts) {
            rows.add(map("id", g.id, "title", g.title, "content", g.content, "descr", "剩余" + g.remain + "份",
                    "remain", g.remain, "code", a == null ? "" : or(a.giftCodes.get(g.id), "")));
        }
        return ok("ok", map("rows", rows));
    }

    /** Claims a code; claiming again answers the same code. */
    private Object getGift(Map<String, String> p, Account a) {
        Item g = find(gifts, idParam(p));
        check(g != null, 4001, "礼包不存在");
        String code = a.giftCodes.get(g.id);
        if (code != null) return ok("您已领取过该礼包", map("id", g.id, "code", code));
        check(g.remain > 0, 4002, "礼包已领完");
        g.remain--;
        code = "NT" + g.id + "-" + Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
        a.giftCodes.put(g.id, code);
        return ok("领取成功", map("id", g.id, "code", code));
    }

    private List<Object> mailRows(Account a) {
        List<Object> rows = new ArrayList<>();
        for (Item m : a.mails) {
            rows.add(0, map("id", m.id, "title", m.title, "content", m.content, "has_read", m.hasRead, "add_time", m.addTime));
        }
        return rows;
    }

    private Object mailList(Map<String, String> p, Account a) {
        return ok("ok", map("list", mailRows(a), "total", a.mails.size(), "unread", unread(a)));
    }

    private Object mailUpdate(Map<String, String> p, Account a, boolean remove) {
        Item m = find(a.mails, idParam(p));
        check(m != null, 5001, "邮件不存在");
        if (remove) a.mails.remove(m); else m.hasRead = 1;
        return ok(remove ? "删除成功" : "ok", map("id", m.id, "unread", unread(a)));
    }

    /** errno 0 = unread mail or news (the float icon gets its dot), errno 1 = nothing new. */
    private Object mailCheck(Map<String, String> p) {
        Account a = user(p);
        int n = a == null ? 0 : unread(a) + unreadNews(a);
        return n > 0 ? ok("有新消息", map("count", n)) : err(1, "暂无新消息", null);
    }

    private Object newsList(Map<String, String> p) {
        Account a = user(p);
        List<Object> rows = new ArrayList<>();
        for (Item n : news) {
            rows.add(map("id", n.id, "title", n.title, "content", n.content, "descr", n.addTime,
                    "has_read", a != null && a.newsRead.contains(n.id) ? 1 : 0));
        }
        return ok("ok", map("rows", rows));
    }

    /** Marks one news item (id) or all of them read. */
    private Object newsRead(Map<String, String> p, Account a) {
        Integer id = idParam(p);
        for (Item n : news) if (id == null || n.id == id) a.newsRead.add(n.id);
        return ok("ok", null);
    }

    private Object menu(Map<String, String> p) {
        Account a = user(p);
        String b = baseUrl();
        Object[][] blocks = {
                {1, "公告", b + "/page/news", "Float.WMFloatWebViewActivity", a == null ? 0 : unreadNews(a)},
                {2, "邮件", "", "Float.WMFloatEmailActivity", a == null ? 0 : unread(a)},
                {3, "礼包", "", "Float.WMFloatGiftActivity", 0},
                {4, "账号安全", "", "Float.WMFloatPassportActivity", 0},
                {5, "客服", "", "Float.WMFloatKeFuActivity", 0},
                {6, "充值", "", "Float.WMFloatMoneyActivity", 0},
                {7, "密保手机", "", "Float.WMFloatMobileBindActivity", 0},
                {999, "红包", b + "/page/redpacket", "", 0}};
        List<Object> rows = new ArrayList<>();
        for (Object[] r : blocks) {
            rows.add(map("id", r[0], "title", r[1], "icon", b + "/static/icon" + r[0] + ".png", "webUrl", r[2],
                    "activity", r[3], "width", 1, "height", 1, "hasNew", r[4]));
        }
        return ok("ok", map("rows", rows));
    }

    private Object userInfo(Map<String, String> p, Account a) {
        int vip = Math.min(10, a.credited / 100);
        return ok("ok", map("rows", map("uid", a.uid, "face", baseUrl() + "/static/face.png", "username", a.username,
                "money", "" + a.balance, "redpacketValue", "" + a.redpacket, "kefuMobile", "400-000-0000",
                "kefuQQ", "800000000", "kefuWechat", "nortavo_kf", "tips1", "充值100送VIP1", "tips2", "绑定手机保障账号安全",
                "vipLevel", "" + vip, "nextVipLevel", "" + Math.min(10, vip + 1), "nextProcess", "" + (vip >= 10 ? 100 : a.credited % 100),
                "showPay", "1", "sign", today().equals(a.signDay) ? 1 : 0, "pay_channel", CHANNELS)));
    }

    /** Web pages. Opening the sign page signs the caller in for today; the news page reads the news. */
    private Object page(String name, Map<String, String> p) {
        Account a = user(p);
        if (a != null && name.equals("sign")) a.signDay = today();
        for (Item n : news) if (a != null && name.equals("news")) a.newsRead.add(n.id);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
                + (a == null ? "请先登录" : a.username) + "</body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- pay

    private Object payControl(Map<String, String> p, Account a) {
        Map<String, Object> d = map("pay_ch_config", CHANNELS, "pay_ch_red_packet_config", "2,3,4,8",
                "priority_use_aliay", 0, "is_real_user", a.idcard != null ? 1 : 0, "can_use_redpacket", a.redpacket > 0 ? 1 : 0,
                "redpacket", a.redpacket, "real_money", Math.max(0, toInt(p.get("amount")) - a.redpacket), "balance", a.balance);
        d.putAll(payControlOverrides);
        return ok("ok", d);
    }

    /** Coin (1) and card (5-7) orders are paid from the balance at once or refused; the others stay unpaid. */
    private Object payOrder(Map<String, String> p, Account a) {
        int type = toInt(p.get("type"));
        boolean card = type >= 5 && type <= 7, coin = type == 1 || card;
        int amount = toInt(card ? or(p.get("card_val"), p.get("amount")) : p.get("amount"));
        check(amount > 0, 6001, "支付金额错误");
        check(!card || !empty(p.get("card_num")) && !empty(p.get("card_key")), 6003, "请输入卡号和卡密");
        check(coin || "2348".indexOf('0' + type) >= 0, 6004, "不支持的支付方式");
        String t = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), no = "NT" + t + nextId++, b = baseUrl();
        orders.put(no, map("order_no", no, "uid", a.uid, "type", type, "amount", amount, "status", "unpaid",
                "orderno_app", p.get("orderno_app"), "psid", p.get("psid"), "extra", p.get("extra")));
        log("ORDER " + no + " uid=" + a.uid + " type=" + type + " amount=" + amount);
        Object params;
        if (coin) {
            check(a.balance >= amount, 6002, "余额不足，订单未支付");
            a.balance -= amount;
            markPaid(no);
            params = map("order_no", no, "balance", a.balance);
        } else if (type == 2) {
            params = "partner=\"stub\"&out_trade_no=\"" + no + "\"&subject=\"游戏充值\"&total_fee=\"" + amount
                    + "\"&notify_url=\"" + b + "/pay/notify\"&sign=\"" + hex() + "\"&sign_type=\"MD5\"";
        } else if (type == 3) {
            params = map("token_id", "wx" + hex().substring(0, 24));
        } else if (type == 4) {
            params = map("merchantNo", "100000", "charset", "UTF-8", "merchantOrderNo", no, "productName", "游戏充值",
                    "productDesc", "游戏充值", "currency", "CNY", "amount", amount + ".00", "requestTime", t, "outMemberId", a.uid,
                    "outMemberRegistTime", t, "outMemberRegistIP", "127.0.0.1", "outMemberVerifyStatus", "0",
                    "outMemberName", a.username, "outMemberMobile", or(a.mobile, ""), "notifyUrl", b + "/pay/notify",
                    "userIP", "127.0.0.1", "signType", "MD5", "signMsg", hex());
        } else {
            params = map("render_html", "<html><body><p>微信支付（替身，不会付款）</p><a href=\"" + b
                    + "/page/sftweixin?order_no=" + no + "&resultCode=unpaid\">返回游戏</a></body></html>");
        }
        return ok(coin ? "支付成功" : "下单成功", map("order_no", no, "params", params));
    }

    private Object coinBalance(Map<String, String> p, Account a) {
        return ok("ok", map("params", "" + a.balance, "balance", a.balance));
    }

    // ---- plumbing

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        Object result;
        try {
            parseForm(ex.getRequestURI().getRawQuery(), p);
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next().trim() : "";
            if (body.startsWith("{")) { // JSON body
                for (Map.Entry<?, ?> e : ((Map<?, ?>) JSON.readValue(body, Map.class)).entrySet()) {
                    Object v = e.getValue();
                    p.put("" + e.getKey(), v == null || v instanceof String ? (String) v : JSON.writeValueAsString(v));
                }
            } else {
                parseForm(body, p);
            }
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
            result = dispatch(path, p);
        } catch (Fail f) {
            result = err(f.errno, f.getMessage(), null);
        } catch (Exception e) {
            result = err(500, "服务器内部错误：" + e, null);
        }
        boolean raw = result instanceof Raw;
        byte[] out = raw ? ((Raw) result).body : JSON.writeValueAsBytes(result);
        String type = raw ? ((Raw) result).type : "application/json; charset=utf-8";
        log("HTTP " + ex.getRequestMethod() + " " + path + " " + p + " -> "
                + (raw ? type : ((Map<?, ?>) result).get("errno") + " " + ((Map<?, ?>) result).get("errmsg")));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Exact path first, else the longest registered "dir/" prefix (e.g. /mail/check/APPID). */
    private synchronized Object dispatch(String path, Map<String, String> p) throws Exception {
        String best = handlers.containsKey(path) ? path : "";
        for (String k : handlers.keySet()) if (k.endsWith("/") && (path + "/").startsWith(k) && k.length() > best.length()) best = k;
        check(handlers.containsKey(best), 404, "接口不存在");
        return handlers.get(best).handle(p);
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[platform] " + line);
    }

    private Account create(String username, String password, String mobile) {
        Account a = new Account();
        a.uid = "" + nextUid++;
        a.username = username;
        a.password = password;
        a.mobile = mobile;
        accounts.put(a.uid, a);
        a.mails.add(new Item(nextId++, "欢迎加入", "亲爱的" + username + "，欢迎来到星岚游戏平台！"));
        log("ACCOUNT uid=" + a.uid + " username=" + username + (mobile == null ? "" : " mobile=" + mobile));
        return a;
    }

    private Map<String, Object> loginData(Account a, Map<String, String> p) {
        String token = hex(), time = "" + System.currentTimeMillis() / 1000;
        a.tokens.put(token, time);
        return map("uid", a.uid, "username", a.username, "token", token, "tokenTime", time, "client", or(p.get("client"), "android"));
    }

    /** The caller: by uid, else by a login token, else by username. */
    private Account user(Map<String, String> p) {
        Account a = accounts.get(p.get("uid"));
        for (Account x : accounts.values()) if (a == null && x.tokens.containsKey(or(p.get("token"), ""))) a = x;
        return a != null ? a : byName(p.get("username"));
    }

    private Account need(String uid) {
        Account a = accounts.get(uid);
        if (a == null) throw new IllegalArgumentException("no account " + uid);
        return a;
    }

    private Account byName(String name) {
        for (Account a : accounts.values()) if (a.username.equals(name)) return a;
        return null;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) if (mobile != null && mobile.equals(a.mobile)) return a;
        return null;
    }

    private static Item find(List<Item> items, Integer id) {
        for (Item i : items) if (id != null && i.id == id) return i;
        return null;
    }

    private static void check(boolean ok, int errno, String msg) { if (!ok) throw new Fail(errno, msg); }

    private static String mobile(Map<String, String> p) {
        check(p.get("mobile") != null && p.get("mobile").matches("1\\d{10}"), 2001, "手机号格式错误");
        return p.get("mobile");
    }

    /** Uses up the SMS code sent to this mobile; errno 2002 if it is not the one sent. */
    private void takeCode(String mobile, Map<String, String> p) {
        check(p.get("code") != null && p.get("code").trim().equals(smsCodes.get(mobile)), 2002, "验证码错误或已过期");
        smsCodes.remove(mobile);
    }

    private void checkPassword(String pw) {
        Map<String, Object> c = config();
        int min = toInt("" + c.get("PWDMINLENGTH")), max = toInt("" + c.get("PWDMAXLENGTH"));
        check(pw != null && pw.length() >= min && pw.length() <= max, 1002, "密码长度须为" + min + "-" + max + "位");
    }

    private static Integer idParam(Map<String, String> p) {
        for (String k : new String[]{"id", "gift_id", "giftid", "mail_id", "email_id", "news_id"}) {
            if (!empty(p.get(k))) return toInt(p.get(k));
        }
        return null;
    }

    private static int unread(Account a) {
        int n = 0;
        for (Item m : a.mails) n += 1 - m.hasRead;
        return n;
    }

    private int unreadNews(Account a) {
        int n = 0;
        for (Item m : news) if (!a.newsRead.contains(m.id)) n++;
        return n;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder().append(1 + rnd.nextInt(9));
        while (sb.length() < n) sb.append(rnd.nextInt(10));
        return sb.toString();
    }

    private static Map<String, Object> ok(String msg, Object data) { return err(0, msg, data); }

    private static Map<String, Object> err(int errno, String msg, Object data) {
        return map("errno", errno, "errmsg", msg, "data", data == null ? new LinkedHashMap<>() : data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static String or(String s, String dflt) { return empty(s) ? dflt : s; }

    private static int toInt(String s) {
        try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String today() { return now().substring(0, 10); }

    private static String hex() { return UUID.randomUUID().toString().replace("-", ""); }

}
