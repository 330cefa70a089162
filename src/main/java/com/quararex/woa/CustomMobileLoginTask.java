/*
 * Logs in by mobile number on an AsyncTask and reports the outcome to a CustomMobileLoginCallBack.
 * In the background, checkAndLogin takes a UI lock and screens the number, and login builds an
 * auth token and calls LoginService, timing each step into a LoginRecord. On the main thread,
 * handleResult releases the lock, stores and flushes the records, and calls the callback.
 * authToken, statusMessage and the records carry state between the two phases.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.CustomMobileLoginCallBack;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CustomMobileLoginTask extends AsyncTask {
    private CustomMobileLoginCallBack callback;
    Context context;
    private String extraSuffix;
    String mobileNum;
    long startTime;
    private String statusMessage;
    /**
     * Guards countdownTask, because a TimerTask can be scheduled only once and a second schedule
     * would throw.
     */
    boolean timerStarted;
    String authToken;
    String loginExtra;
    private boolean useTestAccount;
    private boolean lockHeld;
    private LoginRecord resultRecord = null;
    private LoginRecord loginRecord = null;
    private LoginRecord verifyRecord = null;
    private TimerTask countdownTask = new CountdownTask(this);

    public CustomMobileLoginTask(CustomMobileLoginCallBack callback, Context applicationContext, boolean crossApp, String mobileNum, boolean useTestAccount,
            String extraSuffix) {
        super();
        this.callback = callback;
        this.context = applicationContext;
        Logger.debug("CustomMobileLoginTask", "mobileNum " + mobileNum);
        this.mobileNum = mobileNum;
        this.extraSuffix = extraSuffix;
        this.useTestAccount = useTestAccount;
    }

    /**
     * 启动定时器
     */
    private void startCountdown() {
        if (NetworkUtil.isNetworkAvailable(this.context) && !timerStarted) {
            timerStarted = true;
            new Timer().schedule(countdownTask, 1000, 1000);
        }
    }

    private void markRecord(LoginRecord record) {
        // Null records are ignored, and only in mode 15 does the tag get "04" appended.
        if (record != null && SdkConfig.mode == 15) {
            record.setTag(record.getTag() + "04");
        }
    }

    private int login() {
        int statusCode;
        // An empty number stops here with -10801101, before any session or record is created.
        if (StringUtil.isEmpty(mobileNum)) {
            Logger.warn("CustomMobileLoginTask", "需要输入手机号码");
            statusCode = -10801101;
        } else {
            SessionManager session = SessionManager.newInstance().start();
            if (useTestAccount) {
                TestAccount testAccount = TestAccountStore.load(context);
                if (testAccount == null) {
                    Logger.warn("CustomMobileLoginTask", "没有用体验账号登录");
                    // Returns before either record is built, so loginRecord and verifyRecord stay
                    // null and handleResult skips them.
                    return -10801032;
                }
                authToken = CryptoUtil.withKey("CIPHER_KEY_PLACEHOLDER" + DeviceInfo.getId()).encrypt(testAccount.getAccountId(), 0);
            } else {
                authToken = DeviceIdProvider.get(context);
            }
            session.stop();
            loginRecord = new LoginRecord(context, SdkConfig.mode, "105", session.getStartTime(), 0, session.getElapsed(), authToken);
            session = SessionManager.newInstance().start();
            startTime = System.currentTimeMillis();
            LoginResult result = LoginService.login(context, mobileNum, authToken, true, useTestAccount);
            session.stop();
            // Record "110" times the LoginService call and carries the number, the token and
            // either the failure detail or "success".
            verifyRecord = new LoginRecord(context, SdkConfig.mode, "110", session.getStartTime(), result.code, session.getElapsed(), mobileNum
                    + "|" + authToken + "|" + (result.code != 0 ? result.detail : "success"));
            // A result code of 0 becomes -10801102; any other code passes through with its
            // message, which later wins over the generic status text.
            if (result.code == 0) {
                statusCode = -10801102;
            } else {
                statusCode = result.code;
                statusMessage = result.message;
            }
        }
        return statusCode;
    }

    protected Integer checkAndLogin(String... urls) {
        Integer statusCode;
        // A lock taken here is released in handleResult; a busy task leaves the running task's
        // lock alone. The number checks below run in order, and the first match decides the code.
        lockHeld = LoginUiHelper.tryLock();
        // A null mobileNum fails on contains here, before login's empty check. Lengths 9 and 25
        // pass, so an 8-character number gets -10801205.
        if (!lockHeld) {
            statusCode = -10801019;
        } else if (mobileNum.contains("+")) {
            statusCode = -10801207;
        } else if (mobileNum.contains("-0")) {
            statusCode = -10801204;
        } else if (mobileNum.length() < 9 || mobileNum.length() > 25) {
            statusCode = -10801205;
        } else {
            statusCode = login();
        }
        return statusCode;
    }

    protected void handleResult(Integer statusCode) {
        super.onPostExecute(statusCode);
        if (lockHeld) {
            LoginUiHelper.unlock();
        }
        // Saves the token and number only for the code that login derives from a result code of 0.
        if (statusCode == -10801102) {
            LoginFailureReporter.save(true, authToken, mobileNum);
        }
        // Outside mode 15, a summary record "0" gets the time elapsed since SdkConfig.startDate;
        // in mode 15 it stays null and is skipped.
        if (SdkConfig.mode != 15) {
            long currentTime = new Date().getTime();
            resultRecord = new LoginRecord(context, SdkConfig.mode, "0", SdkConfig.startDate.getTime(), statusCode, currentTime - SdkConfig.startDate.getTime(),
                    0, null, "", loginExtra, "", "", authToken, mobileNum);
        }
        if (resultRecord != null) {
            RecordStore.add(context, resultRecord);
        }
        if (loginRecord != null) {
            markRecord(loginRecord);
            RecordStore.add(context, loginRecord);
        }
        if (verifyRecord != null) {
            markRecord(verifyRecord);
            RecordStore.add(context, verifyRecord);
        }
        RecordStore.flush(context, null);
        if (StringUtil.isEmpty(statusMessage)) {
            statusMessage = OpenAPI.getStatusText(statusCode);
        }
        try {
            if (statusCode == -10801102) {
                // The third argument joins the token and extraSuffix with '|', and the countdown
                // starts only if the callback returns without throwing.
                callback.callBack(statusCode, statusMessage, authToken + "|" + extraSuffix, null);

                startCountdown();
            } else {
                callback.callBack(statusCode, statusMessage, null, null);
            }
        } catch (Exception e) {
            // The retry with -10801002 is not guarded, so an exception from it propagates.
            Logger.error("CustomMobileLoginTask", "custom mobile login error", e);
            callback.callBack(-10801002, OpenAPI.getStatusText(-10801002), null, null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        return checkAndLogin();
    }

    @Override
    protected void onPostExecute(Object statusCode) {
        handleResult((Integer) statusCode);
    }
}
