/*
 * Restores the last logged-in account from the local user database and, when allowed, logs it in
 * again with its stored token. queryLocalAccount must run first: it fills savedAccount and tells
 * the view either to open the login form or to show the account. autoLogin then posts the stored
 * credentials. On success it publishes a WMUser in SdkContext, notifies the login listener,
 * records statistics and closes the view. setAutoLogin(false) cancels the flow, even while the
 * request is in flight.
 */
package com.nortavo.platform.presenter;

import com.nortavo.platform.common.ExceptionReporter;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SocketManager;
import com.nortavo.platform.common.UserDbHelper;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.DbUser;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.model.WMUser;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.statistics.Analytics;
import com.nortavo.platform.viewinterface.AutoLoginView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LoginPresenter extends BasePresenter<AutoLoginView> {

    private DbUser savedAccount; //上次登录成功的账号(临时变量)

	//是否需要进行静态登陆
	private boolean autoLoginEnabled = true;
    
    public LoginPresenter() {
    	
    }

    //查询上次登录账号
    public final void queryLocalAccount() throws Exception {
    	
    	WMUser currentUser = SdkContext.getInstance().currentUser;
    	
    	//查询上次登录记录
    	if (currentUser != null) {
    		WMLog.logError("queryWithUserId");
        	// Cleared first so that a failed lookup cannot leave behind a record from an earlier
        	// call.
        	savedAccount = null;
        	try {
        		savedAccount = UserDbHelper.getInstance().findByUserId(currentUser.userId);
        	} catch (Exception e) {
        		savedAccount = null;
        		ExceptionReporter.reportException(e);
        	}
        	
        	if (savedAccount == null) {
        		// true is passed when no saved account exists; false is passed when one exists but
        		// automatic login is off or fails.
        		getView().openLogin(true);
        		return;
        	}
    	} else {
        	List<DbUser> pastUsers = null;
        	try {
        		pastUsers = UserDbHelper.getInstance().queryAll();
        	} catch (Exception e) {
        		pastUsers = null;
        		ExceptionReporter.reportException(e);
        	}
        	
        	// A read error is treated like an empty table, so the login form opens instead of the
        	// exception escaping.
        	if (pastUsers == null || pastUsers.size() == 0) {
        		getView().openLogin(true);
        		return;
        	} else {
        		//将最后一条记录作为上次登录账号
        		savedAccount = pastUsers.get(pastUsers.size() - 1);
        	}
    	}

    	// 未开启自动登录
    	if (!SdkContext.getInstance().autoLogin) {
    	   	getView().openLogin(false);
        } else {
        	// Only the user name is shown here; the request itself is left to autoLogin.
        	getView().showAccount(savedAccount.userName);
        }
    }
    
    //开启或取消自动登陆
    public final void setAutoLogin(boolean value) {
    	autoLoginEnabled = value;
    }

    public final void autoLogin() {
    	// The flag is checked again in both callbacks, so switching it off after the request has
    	// started also drops the response.
    	if (!autoLoginEnabled) {
    		return;
    	}
    	
    	final Map<String,String> params = new HashMap<String,String>();
        // savedAccount is null unless queryLocalAccount found a record, so calling this first
        // throws NullPointerException.
        params.put("uid", savedAccount.userId);
        params.put("client", savedAccount.client);
        params.put("tokenTime", savedAccount.tokenTime);
        params.put("token", savedAccount.token);
        params.put("autologin", "1");
        final String url = SdkConfig.authLoginUrl;

        //统计
        Map<String,String> extra = new HashMap<String,String>();
        extra.put("username", savedAccount.userName);
        Analytics.track("trylogin", extra);

        //执行请求
        final PassThroughRequest request = new PassThroughRequest();
        request.post(url, params, new HttpCallback() {
            @Override
            public final void onFailure(WMError error) {
            	if (autoLoginEnabled) {
            		try {
						getView().showMessage(error.message);
	                	getView().openLogin(false);
					} catch (Exception e) {
						e.printStackTrace();
						ExceptionReporter.reportException(e);
					}
                }
            }

            @Override
            public final void onResponse(HttpEntity httpEntity) {
            	if (autoLoginEnabled) {
	                if (httpEntity.success) {
	                	// The new session is built entirely from the stored record; nothing from
	                	// httpEntity is copied into it.
	                	WMUser user = new WMUser();
	                	user.setUserId(savedAccount.userId);
	                	user.setUserName(savedAccount.userName);
	                	user.setClient(savedAccount.client);
	                	user.setTokenTime(savedAccount.tokenTime);
	                	user.setToken(savedAccount.token);

	                	// Set before baseLoginListener runs, so code reacting to the login finds
	                	// this user as the current one.
	                	SdkContext.getInstance().currentUser = user;

	                    //登陆socket
	                    WMLog.logError("WMSocket.getInstance().login()");
	                    SocketManager.getInstance().reportBusy();
	                    
	                    if (SdkContext.getInstance().baseLoginListener != null) {
		                    SdkContext.getInstance().baseLoginListener.onLoginCompleted(user);
	                    }
	                    
	                    //登陆统计
	                    Map<String,String> extra = new HashMap<String,String>();
	                    extra.put("username", user.userName);
	                    extra.put("uid", user.userId);
	                    Analytics.track("login", extra);
	                    
	                    SocketManager.getInstance().reportBusy();
	                    // A view failure here is reported but does not undo the login already
	                    // published above.
	                    try {
		                    getView().close();
						} catch (Exception e) {
							e.printStackTrace();
							ExceptionReporter.reportException(e);
						}
	                } else {
	                	try {
						    getView().showMessage(httpEntity.message);
		                	// When the stored token is rejected, the server message is shown and
		                	// the manual login form opens.
		                	getView().openLogin(false);
						} catch (Exception e) {
							e.printStackTrace();
							ExceptionReporter.reportException(e);
						}
	                }
            	}
            }
        });
    }
}
