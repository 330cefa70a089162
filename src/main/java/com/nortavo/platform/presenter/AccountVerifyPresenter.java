/*
 * Drives the account verification screen. init decides whether the close button shows; the other
 * methods validate a mobile number, an SMS code, or a name and ID card, post them to the
 * configured URL and turn the reply into view calls. All three requests share the requesting flag,
 * so only one can be in flight, and each callback clears the flag before touching the view. Bad
 * input shows a toast and returns without sending anything. View calls inside callbacks are
 * wrapped because getView throws once the view is detached.
 */
package com.nortavo.platform.presenter;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.AccountVerifyView;

import java.util.HashMap;
import java.util.Map;

public final class AccountVerifyPresenter extends BasePresenter<AccountVerifyView> {
	private int src = 0; //进入场景
	
	private int type = 0;
	
	private boolean requesting = false;
	
	public AccountVerifyPresenter() {
    	
    }
	
	public final int getType() {
		return type;
	}
	
	public final void setType(int type) {
		this.type = type;
	}

    /**
     * src 0 pairs with SdkConfig.certLoginClosable and src 1 with certPayClosable, and the button
     * shows only when the matching flag equals 1. For example, src 1 with certPayClosable 0 hides
     * it, and so does any src other than 0 or 1.
     */
    public final void init(int src) {
    	this.src = src;
    	
    	if ( (src == 0 && SdkConfig.certLoginClosable == 1) ||
    			(src == 1 && SdkConfig.certPayClosable == 1) ) {
    		// Failures from a detached view are only printed, so init never throws.
    		try {
	    		getView().showCloseButton();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	} else {
    		try {
	    		getView().hideCloseButton();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    //发送手机验证码
    public final void sendSmsCode(String mobile) throws Exception {
    	// The call is silently ignored while any of the three requests is still pending, which
    	// also absorbs repeated taps.
    	if (requesting) {
    		return;
    	}
    	
    	if (CommonUtils.isEmpty(mobile)) {
    		getView().showToast("手机号不能为空");
    		return;
        }

        if (!CommonUtils.isMobileNO(mobile)) {
        	getView().showToast("手机号格式错误");
        	return;
        }

        // The flag is set only after validation passes, so rejected input never blocks a later
        // attempt; both callbacks reset it.
        requesting = true;
        getView().showLoading("获取验证码中···");

        // Unlike the other two requests, this map holds only mobile and bindtype instead of
        // starting from CommonUtils.getCommonParams().
        Map<String,String> params = new HashMap<String,String>();
        params.put("mobile", mobile);
        params.put("bindtype", "bind");

        final String url = SdkConfig.mobileCodeUrl;

        PassThroughRequest request = new PassThroughRequest();
        request.post(url, params, new HttpCallback() {
            @Override
            public final void onFailure(WMError error) {
            	requesting = false;
                try {
                	getView().hideLoading();
                	getView().showToast(error.message);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }

            @Override
            public final void onResponse(HttpEntity httpEntity) {
            	requesting = false;
                try {
                	getView().hideLoading();
	            	if (httpEntity.success) {
	                	// The countdown starts only on a successful reply; a failed reply just
	                	// shows the server message.
	                	getView().startCountdown();
	                	getView().showToast("获取验证码成功");
	                } else {
	                    getView().showToast(httpEntity.message);
	                }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
    }

    //验证手机验证码
    public final void verifyMobileCode(String mobile, String code) throws Exception {
    	if (requesting) {
    		return;
    	}
    	
    	// Only emptiness is checked here; the mobile format check is done in sendSmsCode.
    	if (CommonUtils.isEmpty(mobile)) {
    		getView().showToast("手机号不能为空");
    		return;
        }
    	
        if (CommonUtils.isEmpty(code)) {
        	getView().showToast("手机验证码不能为空");
        	return;
        }

        requesting = true;
        getView().showLoading("手机验证中···");

        Map<String,String> params = CommonUtils.getCommonParams();
        params.put("mobile",mobile);
        params.put("code",code);

        final String url = SdkConfig.bindMobileUrl;

        PassThroughRequest request = new PassThroughRequest();
        request.post(url, params, new HttpCallback() {
            @Override
            public final void onFailure(WMError error) {
            	requesting = false;
            	try {
            		getView().hideLoading();
            		getView().showToast(error.message);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }

            @Override
            public final void onResponse(HttpEntity httpEntity) {
            	requesting = false;
                try {
                	getView().hideLoading();
	            	if (httpEntity.success) {
	                	getView().showToast("验证手机号成功");
	                	// The view closes only after the server confirms the code; on failure it
	                	// stays open and shows the server message.
	                	getView().close();
	                } else {
	                    getView().showToast(httpEntity.message);
	                }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
    }

    //验证身份证
    public final void verifyIdCard(String name, String idcard) throws Exception {
    	if (requesting) {
    		return;
    	}
    	
    	if (CommonUtils.isEmpty(name)) {
    		getView().showToast("姓名不能为空");
    		return;
        }
    	
    	// Emptiness is checked before validity, so an empty name gets the more specific empty-name
    	// message.
    	if (!CommonUtils.isValidName(name)) {
    		getView().showToast("请输入有效姓名");
    		return;
    	}
    	
        if (CommonUtils.isEmpty(idcard)) {
        	getView().showToast("身份证号不能为空");
        	return;
        }
        
        if (!CommonUtils.isValidIdCard(idcard)) {
        	getView().showToast("请输入有效的身份证号");
    		return;
        }

        requesting = true;
        getView().showLoading("身份证验证中···");

        Map<String,String> params = CommonUtils.getCommonParams();
        params.put("name",name);
        params.put("idcard",idcard);

        final String url = SdkConfig.bindIdcardUrl;

        PassThroughRequest request = new PassThroughRequest();
        request.post(url, params, new HttpCallback() {
            @Override
            public final void onFailure(WMError error) {
            	requesting = false;
            	try {
            		getView().hideLoading();
            		getView().showToast(error.message);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }

            @Override
            public final void onResponse(HttpEntity httpEntity) {
            	requesting = false;
                try {
                	getView().hideLoading();
                	if (httpEntity.success) {
	                	getView().showToast("身份证验证成功");
	                	// Replies are handled the same way as in verifyMobileCode: the view closes
	                	// on success, and otherwise the server message is shown.
	                	getView().close();
	                } else {
	                    getView().showToast(httpEntity.message);
	                }
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        });
    }
}
