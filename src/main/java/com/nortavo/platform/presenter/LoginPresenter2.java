/*
 * Runs the login screen's actions: account login, token login for saved accounts, one-tap
 * registration, mobile registration, SMS codes and password reset. Each action checks its input in
 * order, shows a toast for the first failure, then posts to an endpoint from SdkConfig and handles
 * the result in an inline HttpCallback. All network actions share the requestPending flag. It is
 * set before posting and cleared first thing in both callbacks, so a tap while a request is in
 * flight does nothing. Saved accounts come from UserDbHelper, and savedUser links the account that
 * is picked in the UI to the token-login branch of login.
 */
package com.nortavo.platform.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.ResourceUtil;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.common.UserDbHelper;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.AutoLoginStore;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.request.LoginRequest;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.statistics.Analytics;
import com.nortavo.platform.viewinterface.LoginView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LoginPresenter2 extends BasePresenter<LoginView> {
   /**
    * Screenshot size used by one-tap registration. Both stay 0 until setSize is called.
    */
   private int width;
   private int height;
   /**
    * Passed to the view's initParam. It is true when loadLastUser found no stored row to
    * preselect.
    */
   private boolean userMissing;
   /**
    * Chosen in login before posting and read in its response callback. It decides whether the user
    * comes from the response and is saved, or is rebuilt from savedUser.
    */
   private boolean isNewLogin;
   /**
    * Single in-flight guard shared by every network method. While it is true, those methods return
    * at once without any toast or view call.
    */
   private boolean requestPending;
   private DbUser lastDbUser;
   /**
    * The stored account whose placeholder password login accepts for token login. loadLastUser,
    * fillSavedAccount and deleteAccount set it, and deleteAccount may set it to null when its
    * lookup finds nothing.
    */
   private DbUser savedUser;
   /**
    * Set by a successful one-tap registration and handed to the login listener later by
    * notifyLoginCompleted.
    */
   private WMUser registeredUser;

   public LoginPresenter2() {
      this.width = 0;
      this.height = 0;
      this.userMissing = false;
      this.isNewLogin = false;
      this.requestPending = false;
      this.lastDbUser = null;
      this.savedUser = null;
      this.registeredUser = null;
   }

   // Saved accounts get "save" + userId as a placeholder password for the account list.
   private static List<HashMap<String, Object>> buildAccountList(Context context) {
      List<HashMap<String, Object>> accounts = new ArrayList<HashMap<String, Object>>();

      List<DbUser> users;
      try {
         users = UserDbHelper.getInstance().queryAll();
      } catch (Exception e) {
         users = null;
         ExceptionReporter.reportException(e);
      }

      if(users != null && users.size() != 0) {
         Iterator<DbUser> iterator = users.iterator();

         while(iterator.hasNext()) {
            DbUser dbUser = iterator.next();
            HashMap<String, Object> account = new HashMap<String, Object>();
            account.put("name", dbUser.userName);
            // The resource id is looked up by name, so every entry carries the same icon.
            account.put("drawable", ResourceUtil.getDrawableId(context, "wm_del_acount"));
            account.put("savePass", "save" + dbUser.userId);
            accounts.add(account);
         }
      }

      return accounts;
   }

   /**
    * Stores the values with no checks. register passes them unchanged to saveScreenshot.
    */
   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   /**
    * Picks the account to preselect. With a current user in SdkContext it looks up that user's row
    * by userId; otherwise it takes the last row from queryAll. userMissing starts true and turns
    * false only when a row is actually found.
    */
   public final void loadLastUser() {
      this.userMissing = true;
      WMUser currentUser = SdkContext.getInstance().currentUser;
      if(currentUser != null) {
         WMLog.logError("queryWithUserId");
         this.lastDbUser = UserDbHelper.getInstance().findByUserId(currentUser.userId);
         if(this.lastDbUser != null) {
            this.userMissing = false;
         } else {
            WMLog.logError("数据库查询失败，userId=" + currentUser.userId);
         }
      } else {
         List<DbUser> users;
         try {
            users = UserDbHelper.getInstance().queryAll();
         } catch (Exception e) {
            users = null;
            ExceptionReporter.reportException(e);
         }

         if(users != null && users.size() != 0) {
            this.userMissing = false;
            // The last row of the query wins. With three rows this is index 2.
            this.lastDbUser = users.get(users.size() - 1);
         }
      }

      // savedUser is only overwritten when a row was found. A selection made earlier through
      // fillSavedAccount survives when nothing is found.
      if(this.lastDbUser != null) {
         this.savedUser = this.lastDbUser;
      }

      try {
         // Failures from the view are printed and reported rather than thrown. clearAutoLogin runs
         // only if initParam did not throw.
         this.getView().initParam(this.userMissing, this.lastDbUser);
         this.getView().clearAutoLogin();
      } catch (Exception e) {
         e.printStackTrace();
         ExceptionReporter.reportException(e);
      }
   }

   /**
    * Shows the dropdown only when at least one account exists. An empty list leaves the view as it
    * is.
    */
   public final void refreshAccountList(Context context) {
      List<HashMap<String, Object>> accounts = buildAccountList(context);
      if(accounts.size() > 0) {
         try {
            this.getView().showAccountDropdown(accounts, true);
         } catch (Exception e) {
            e.printStackTrace();
            ExceptionReporter.reportException(e);
         }
      }

   }

   /**
    * Fills the form for a username picked from the dropdown. When a row exists it becomes
    * savedUser and the placeholder password is filled, so a following login takes the token
    * branch. With no row, the password is empty and savedUser is left unchanged.
    */
   public final void fillSavedAccount(String username) {
      DbUser dbUser = UserDbHelper.getInstance().findByUserName(username);
      String password = "";
      if(dbUser != null) {
         this.savedUser = dbUser;
         password = "save" + dbUser.userId;
      }

      try {
         this.getView().fillAccount(username, password, true);
      } catch (Exception e) {
         e.printStackTrace();
         ExceptionReporter.reportException(e);
      }

   }

   /**
    * Removes the named account and reselects another one. A return value of -1 from delete counts
    * as failure. After a deletion the list is rebuilt, the dropdown is refreshed when accounts
    * remain, and the last remaining account becomes savedUser with its placeholder filled in. When
    * none remain, the fields are cleared. Unlike the other methods, exceptions from the view
    * propagate to the caller. An unknown username does nothing.
    */
   public final void deleteAccount(String username, Context context) throws Exception {
      DbUser dbUser = UserDbHelper.getInstance().findByUserName(username);
      if(dbUser != null) {
         if(UserDbHelper.getInstance().delete(dbUser) == -1) {
            this.getView().showToast("账号删除失败");
         } else {
            List<HashMap<String, Object>> accounts = buildAccountList(context);
            if(accounts.size() > 0) {
               this.getView().showAccountDropdown(accounts, false);
            }

            this.getView().showToast("账号删除成功");
            if(accounts.size() == 0) {
               this.getView().fillAccount("", "", false);
            } else {
               // With two accounts left this takes index 1, the last row returned by queryAll.
               HashMap<String, Object> currentAccount = accounts.get(accounts.size() - 1);
               // Queried again by name because the map holds only the name and the placeholder,
               // not the token fields that login needs.
               this.savedUser = UserDbHelper.getInstance().findByUserName((String)currentAccount.get("name"));
               this.getView().fillAccount((String)currentAccount.get("name"), (String)currentAccount.get("savePass"), false);
            }
         }
      }

   }

   /**
    * Checks run in order and stop at the first failure. The length bounds are inclusive: with a
    * minimum of 6, a password of length 5 fails and length 6 passes. The same checks apply to the
    * placeholder "save" plus userId, so a saved account reaches token login only if its
    * placeholder passes isValidPassword and fits the length limits.
    */
   public final void login(String username, String password, final boolean autoLogin) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(username)) {
            this.getView().showToast("用户名不能为空");
         } else if(!CommonUtils.isValidUsername(username)) {
            this.getView().showToast("用户名格式错误，请重新输入");
         } else if(CommonUtils.isEmpty(password)) {
            this.getView().showToast("密码不能为空");
         } else if(!CommonUtils.isValidPassword(password)) {
            this.getView().showToast("密码格式错误，请重新输入");
         } else if(password.length() < SdkConfig.pwdMinLength) {
            this.getView().showToast("密码长度过短");
         } else if(password.length() > SdkConfig.pwdMaxLength) {
            this.getView().showToast("密码长度超限制");
         } else {
            this.getView().showTip("登录中···");
            // The parameter keys built below are what the server receives as the form of the
            // request.
            final HashMap params = new HashMap();
            String url = SdkConfig.loginUrl;
            // A saved account is recognized by its placeholder password and logs in with its stored token.
            if(this.savedUser != null && username.equals(this.savedUser.userName) && password.equals("save" + this.savedUser.userId)) {
               // The token branch sends the stored uid, client, tokenTime and token with
               // tokenlogin set to "1" to authLoginUrl instead of loginUrl.
               this.isNewLogin = false;
               params.put("uid", this.savedUser.userId);
               params.put("client", this.savedUser.client);
               params.put("tokenTime", this.savedUser.tokenTime);
               params.put("token", this.savedUser.token);
               params.put("tokenlogin", "1");
               url = SdkConfig.authLoginUrl;
            } else {
               // Any other input, including a saved name with an edited password, sends the typed
               // credentials to loginUrl.
               this.isNewLogin = true;
               params.put("username", username);
               params.put("password", password);
            }

            // Set just before posting. Both callbacks clear it, so it is only left true while the
            // request is in flight.
            this.requestPending = true;
            HashMap statMap = new HashMap();
            statMap.put("username", username);
            // The attempt is tracked before the outcome is known; the "login" event is tracked
            // only on success.
            Analytics.track("trylogin", statMap);
            (new LoginRequest()).post(url, params, new HttpCallback() {
               @Override
               public final void onFailure(WMError error) {
                  // Cleared before any view call, so a retry is possible even if hideLoading or
                  // showToast throws.
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                     LoginPresenter2.this.getView().showToast(error.message);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }

               @Override
               public final void onResponse(HttpEntity httpEntity) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if(httpEntity.success) {
                     WMUser user;
                     // Both isNewLogin and savedUser are read when the response arrives, not when
                     // the request was sent. fillSavedAccount and deleteAccount are not gated by
                     // requestPending.
                     if(LoginPresenter2.this.isNewLogin) {
                        // A fresh login takes the user from the response and saves it as a DbUser.
                        // That is how it appears in the account list and becomes eligible for
                        // token login next time.
                        user = (WMUser)httpEntity.object;
                        DbUser dbUser = new DbUser();
                        dbUser.userId = user.userId;
                        dbUser.userName = user.userName;
                        dbUser.client = user.client;
                        dbUser.tokenTime = user.tokenTime;
                        dbUser.token = user.token;
                        UserDbHelper.getInstance().save(dbUser);
                     } else {
                        // Token login builds the user from the stored row, and the response object
                        // is not used.
                        user = new WMUser();
                        user.setUserId(LoginPresenter2.this.savedUser.userId);
                        user.setUserName(LoginPresenter2.this.savedUser.userName);
                        user.setClient(LoginPresenter2.this.savedUser.client);
                        user.setTokenTime(LoginPresenter2.this.savedUser.tokenTime);
                        user.setToken(LoginPresenter2.this.savedUser.token);
                     }

                     SdkContext.getInstance().currentUser = user;
                     // The choice is kept both in memory and in AutoLoginStore, as "1" for true
                     // and "0" for false.
                     if(autoLogin) {
                        SdkContext.getInstance().autoLogin = true;
                        AutoLoginStore.saveAutoLogin(SdkContext.getInstance().mContext, "1");
                     } else {
                        SdkContext.getInstance().autoLogin = false;
                        AutoLoginStore.saveAutoLogin(SdkContext.getInstance().mContext, "0");
                     }

                     WMLog.logError("WMSocket.getInstance().login()");
                     SocketManager.getInstance().reportBusy();
                     // The listener is optional. Without one, login still completes and the page
                     // still exits.
                     if(SdkContext.getInstance().baseLoginListener != null) {
                        SdkContext.getInstance().baseLoginListener.onLoginCompleted(user);
                     }

                     HashMap loginStatMap = new HashMap();
                     loginStatMap.put("username", user.userName);
                     loginStatMap.put("uid", user.userId);
                     Analytics.track("login", loginStatMap);
                     SocketManager.getInstance().reportBusy();

                     try {
                        // exitPage runs last, after the user has been stored, the listener
                        // notified and the event tracked.
                        LoginPresenter2.this.getView().exitPage();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else {
                     // This failure path uses CommonUtils.showToast instead of the view, outside
                     // any try block.
                     CommonUtils.showToast(httpEntity.message);
                  }

               }
            });
         }
      }
   }

   /**
    * Uses the same checks as login plus the user-agreement flag. When the storage check applies,
    * permission is missing and no rationale is due, the method only requests the permission and
    * returns. The user must tap again to register. When a rationale is due, it goes ahead without
    * the permission.
    */
   public final void register(final String username, final String password, boolean userAgreement, final Activity act) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(username)) {
            this.getView().showToast("用户名不能为空");
         } else if(!CommonUtils.isValidUsername(username)) {
            this.getView().showToast("用户名格式错误，请重新输入");
         } else if(CommonUtils.isEmpty(password)) {
            this.getView().showToast("密码不能为空");
         } else if(!CommonUtils.isValidPassword(password)) {
            this.getView().showToast("密码格式错误，请重新输入");
         } else if(password.length() < SdkConfig.pwdMinLength) {
            this.getView().showToast("密码长度过短");
         } else if(password.length() > SdkConfig.pwdMaxLength) {
            this.getView().showToast("密码长度超限制");
         } else if(!userAgreement) {
            this.getView().showToast("请先同意用户协议");
         } else {
            // Tracked before the permission branch, so a tap that only triggers a permission
            // request also counts as an attempt.
            final HashMap tryRegStatMap = new HashMap();
            tryRegStatMap.put("username", username);
            Analytics.track("tryreg", tryRegStatMap);
            // Storage permission is needed to save the account snapshot to the gallery.
            if(CommonUtils.ifNeedCheck() && ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 998);
            } else {
               this.getView().showTip("一键注册登录中···");
               // Set only on the posting branch; the permission request leaves it false.
               this.requestPending = true;
               Map params = new HashMap();
               params.put("username", username);
               params.put("password", password);
               params.put("autologin", "1");
               String url = SdkConfig.regUrl;
               (new LoginRequest()).post(url, params, new HttpCallback() {
                  @Override
                  public final void onFailure(WMError error) {
                     LoginPresenter2.this.requestPending = false;

                     try {
                        LoginPresenter2.this.getView().hideLoading();
                        LoginPresenter2.this.getView().showToast(error.message);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                  }

                  @Override
                  public final void onResponse(HttpEntity httpEntity) {
                     LoginPresenter2.this.requestPending = false;

                     try {
                        LoginPresenter2.this.getView().hideLoading();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     if(httpEntity.success) {
                        // The new user becomes currentUser and is saved as a DbUser so it shows in
                        // the account list. The login listener is not called here; only
                        // notifyLoginCompleted calls it.
                        LoginPresenter2.this.registeredUser = (WMUser)httpEntity.object;
                        SdkContext.getInstance().currentUser = LoginPresenter2.this.registeredUser;
                        DbUser dbUser = new DbUser();
                        dbUser.userId = LoginPresenter2.this.registeredUser.userId;
                        dbUser.userName = LoginPresenter2.this.registeredUser.userName;
                        dbUser.client = LoginPresenter2.this.registeredUser.client;
                        dbUser.tokenTime = LoginPresenter2.this.registeredUser.tokenTime;
                        dbUser.token = LoginPresenter2.this.registeredUser.token;
                        UserDbHelper.getInstance().save(dbUser);
                        // The file name joins userId and userName. For example, 1001 and "abc"
                        // give "1001_abc.png". The capture uses the width and height from setSize
                        // with offsets 0, 0.
                        boolean saved = CommonUtils.saveScreenshot(act, dbUser.userId + "_" + dbUser.userName + ".png", LoginPresenter2.this.width, LoginPresenter2.this.height, 0, 0);
                        String message;
                        // On success the dialog says the snapshot was saved. Otherwise the dialog
                        // text carries the typed username and password along with advice to change
                        // the password.
                        if(saved) {
                           message = "您刚注册的账号信息快照已经保存在相册";
                        } else {
                            message = "请牢记您的账号和密码\n账号：" + username + "\n密码：" + password + "\n";
                            message = message + "为了您的账号安全，建议在下次登录时修改密码。";
                        }

                        HashMap regStatMap = new HashMap();
                        regStatMap.put("username", LoginPresenter2.this.registeredUser.userName);
                        regStatMap.put("uid", LoginPresenter2.this.registeredUser.userId);
                        Analytics.track("reg", regStatMap);
                        SocketManager.getInstance().reportBusy();

                        try {
                           // Registration ends on this dialog. Unlike the other success paths, it
                           // does not call exitPage.
                           LoginPresenter2.this.getView().showErrorDialog(message);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     } else {
                        try {
                           LoginPresenter2.this.getView().showToast(httpEntity.message);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }

                  }
               });
            }
         }
      }
   }

   /**
    * Does nothing until a one-tap registration has succeeded or when no listener is set.
    * registeredUser is never cleared here, so each call notifies again with the same user.
    */
   public final void notifyLoginCompleted() {
      if(SdkContext.getInstance().baseLoginListener != null && this.registeredUser != null) {
         SdkContext.getInstance().baseLoginListener.onLoginCompleted(this.registeredUser);
      }

   }

   /**
    * Asks the server to send a code to the mobile number through PassThroughRequest. type is not
    * sent; it is only handed back to startCountdown on success.
    */
   public final void sendSmsCode(String mobile, final String type) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(mobile)) {
            this.getView().showToast("手机号不能为空");
         } else if(!CommonUtils.isMobileNO(mobile)) {
            this.getView().showToast("手机号格式错误");
         } else {
            this.requestPending = true;
            // Here the flag is set before showTip, so an exception from showTip leaves it set with
            // no request posted.
            this.getView().showTip("获取验证码中···");
            HashMap params = new HashMap();
            params.put("mobile", mobile);
            String url = SdkConfig.mobileCodeUrl;
            (new PassThroughRequest()).post(url, params, new HttpCallback() {
               @Override
               public final void onFailure(WMError error) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                     LoginPresenter2.this.getView().showToast(error.message);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }

               @Override
               public final void onResponse(HttpEntity httpEntity) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                     // Success and failure share one try block, so an exception from
                     // startCountdown skips the success toast.
                     if(httpEntity.success) {
                        LoginPresenter2.this.getView().startCountdown(type);
                        LoginPresenter2.this.getView().showToast("获取验证码成功");
                     } else {
                        LoginPresenter2.this.getView().showToast(httpEntity.message);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }
            });
         }
      }
   }

   /**
    * Checks the mobile number, then the password rules, then that the code is non-empty, then the
    * agreement. On success it saves the user, notifies the listener at once and exits the page.
    * Unlike login, it does not touch the auto-login flag or AutoLoginStore.
    */
   public final void registerByMobile(String mobile, String password, String code, boolean userAgreement) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(mobile)) {
            this.getView().showToast("手机号不能为空");
         } else if(!CommonUtils.isMobileNO(mobile)) {
            this.getView().showToast("手机号格式错误");
         } else if(CommonUtils.isEmpty(password)) {
            this.getView().showToast("密码不能为空");
         } else if(!CommonUtils.isValidPassword(password)) {
            this.getView().showToast("密码格式错误，请重新输入");
         } else if(password.length() < SdkConfig.pwdMinLength) {
            this.getView().showToast("密码长度过短");
         } else if(password.length() > SdkConfig.pwdMaxLength) {
            this.getView().showToast("密码长度超限制");
         } else if(CommonUtils.isEmpty(code)) {
            this.getView().showToast("短信验证码不能为空");
         } else if(!userAgreement) {
            this.getView().showToast("请先同意用户协议");
         } else {
            this.requestPending = true;
            this.getView().showTip("手机验证登录中···");
            HashMap params = new HashMap();
            params.put("mobile", mobile);
            params.put("password", password);
            params.put("code", code);
            String url = SdkConfig.mobileAuthUrl;
            HashMap tryRegStatMap = new HashMap();
            // The mobile number is recorded under the username key for the attempt event.
            tryRegStatMap.put("username", mobile);
            Analytics.track("tryreg", tryRegStatMap);
            (new LoginRequest()).post(url, params, new HttpCallback() {
               @Override
               public final void onFailure(WMError error) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                     LoginPresenter2.this.getView().showToast(error.message);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }

               @Override
               public final void onResponse(HttpEntity httpEntity) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if(httpEntity.success) {
                     WMUser user = (WMUser)httpEntity.object;
                     SdkContext.getInstance().currentUser = user;
                     DbUser dbUser = new DbUser();
                     dbUser.userId = user.userId;
                     dbUser.userName = user.userName;
                     dbUser.client = user.client;
                     dbUser.tokenTime = user.tokenTime;
                     dbUser.token = user.token;
                     UserDbHelper.getInstance().save(dbUser);
                     if(SdkContext.getInstance().baseLoginListener != null) {
                        SdkContext.getInstance().baseLoginListener.onLoginCompleted(user);
                     }

                     HashMap regStatMap = new HashMap();
                     regStatMap.put("username", user.userName);
                     regStatMap.put("uid", user.userId);
                     Analytics.track("reg", regStatMap);
                     SocketManager.getInstance().reportBusy();

                     try {
                        LoginPresenter2.this.getView().exitPage();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else {
                     try {
                        LoginPresenter2.this.getView().showToast(httpEntity.message);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

               }
            });
         }
      }
   }

   /**
    * Checks the mobile number and code first. The password is then trimmed, and only the trimmed
    * value is checked and sent: " abc123 " becomes "abc123". mobile and code are not trimmed. A
    * null password throws NullPointerException at trim.
    */
   public final void resetPassword(String mobile, String code, String password) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(mobile)) {
            this.getView().showToast("手机号不能为空");
         } else if(!CommonUtils.isMobileNO(mobile)) {
            this.getView().showToast("手机号格式错误");
         } else if(CommonUtils.isEmpty(code)) {
            this.getView().showToast("短信验证码不能为空");
         } else {
            String trimmedPassword = password.trim();
            if(CommonUtils.isEmpty(trimmedPassword)) {
               this.getView().showToast("密码不能为空");
            } else if(!CommonUtils.isValidPassword(trimmedPassword)) {
               this.getView().showToast("密码格式错误，请重新输入");
            } else if(trimmedPassword.length() < SdkConfig.pwdMinLength) {
               this.getView().showToast("密码长度过短");
            } else if(trimmedPassword.length() > SdkConfig.pwdMaxLength) {
               this.getView().showToast("密码长度超限制");
            } else {
               this.requestPending = true;
               this.getView().showTip("重置帐号密码中···");
               HashMap params = new HashMap();
               params.put("mobile", mobile);
               params.put("password", trimmedPassword);
               params.put("code", code);
               String url = SdkConfig.findPassUrl;
               (new PassThroughRequest()).post(url, params, new HttpCallback() {
                  @Override
                  public final void onFailure(WMError error) {
                     LoginPresenter2.this.requestPending = false;

                     try {
                        LoginPresenter2.this.getView().hideLoading();
                        LoginPresenter2.this.getView().showToast(error.message);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                  }

                  @Override
                  public final void onResponse(HttpEntity httpEntity) {
                     LoginPresenter2.this.requestPending = false;

                     try {
                        LoginPresenter2.this.getView().hideLoading();
                        // Success only switches the view to the login layout. No stored row or
                        // saved token is changed.
                        if(httpEntity.success) {
                           LoginPresenter2.this.getView().showToast("重置密码成功");
                           LoginPresenter2.this.getView().onLayoutSwitch("login");
                        } else {
                           LoginPresenter2.this.getView().showToast(httpEntity.message);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                  }
               });
            }
         }
      }
   }

   /**
    * Always sends the typed credentials to foLoginUrl and never takes the token branch, whatever
    * savedUser holds. On success it saves the user and always turns auto-login off, storing "0".
    */
   public final void loginWithPassword(String username, String password) throws Exception {
      if(!this.requestPending) {
         if(CommonUtils.isEmpty(username)) {
            this.getView().showToast("用户名不能为空");
         } else if(!CommonUtils.isValidUsername(username)) {
            this.getView().showToast("用户名格式错误，请重新输入");
         } else if(CommonUtils.isEmpty(password)) {
            this.getView().showToast("密码不能为空");
         } else if(!CommonUtils.isValidPassword(password)) {
            this.getView().showToast("密码格式错误，请重新输入");
         } else if(password.length() < SdkConfig.pwdMinLength) {
            this.getView().showToast("密码长度过短");
         } else if(password.length() > SdkConfig.pwdMaxLength) {
            this.getView().showToast("密码长度超限制");
         } else {
            this.getView().showTip("登录中···");
            final HashMap params = new HashMap();
            String url = SdkConfig.foLoginUrl;
            // Set to true as for a fresh login in login, though this method's own callback always
            // takes the user from the response.
            this.isNewLogin = true;
            params.put("username", username);
            params.put("password", password);
            this.requestPending = true;
            final HashMap statMap = new HashMap();
            statMap.put("username", username);
            Analytics.track("trylogin", statMap);
            (new LoginRequest()).post(url, params, new HttpCallback() {
               @Override
               public final void onFailure(WMError error) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                     LoginPresenter2.this.getView().showToast(error.message);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }

               @Override
               public final void onResponse(HttpEntity httpEntity) {
                  LoginPresenter2.this.requestPending = false;

                  try {
                     LoginPresenter2.this.getView().hideLoading();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // The success path matches login's fresh-login branch, except that auto-login is
                  // fixed off. Like login, failures use CommonUtils.showToast.
                  if(httpEntity.success) {
                     WMUser user = (WMUser)httpEntity.object;
                     DbUser dbUser = new DbUser();
                     dbUser.userId = user.userId;
                     dbUser.userName = user.userName;
                     dbUser.client = user.client;
                     dbUser.tokenTime = user.tokenTime;
                     dbUser.token = user.token;
                     UserDbHelper.getInstance().save(dbUser);
                     SdkContext.getInstance().currentUser = user;
                     SdkContext.getInstance().autoLogin = false;
                     AutoLoginStore.saveAutoLogin(SdkContext.getInstance().mContext, "0");
                     WMLog.logError("WMSocket.getInstance().login()");
                     SocketManager.getInstance().reportBusy();
                     if(SdkContext.getInstance().baseLoginListener != null) {
                        SdkContext.getInstance().baseLoginListener.onLoginCompleted(user);
                     }

                     HashMap loginStatMap = new HashMap();
                     loginStatMap.put("username", user.userName);
                     loginStatMap.put("uid", user.userId);
                     Analytics.track("login", loginStatMap);
                     SocketManager.getInstance().reportBusy();

                     try {
                        LoginPresenter2.this.getView().exitPage();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } else {
                     CommonUtils.showToast(httpEntity.message);
                  }

               }
            });
         }
      }
   }
}
