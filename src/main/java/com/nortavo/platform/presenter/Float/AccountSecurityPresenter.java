/*
 * Drives the account-security screen. It validates password and phone input, sends it through
 * PassThroughRequest, and reports results to the view as toasts, loading states and view switches.
 * fetchBoundMobile stores the bound phone in boundMobile, and resetPassword stops until that field
 * is non-null, so a successful fetch must come first. Each network callback wraps its view calls
 * in try/catch, so a failing view call is printed and does not escape the callback. Validation
 * failures return before showLoading, so only requests that were sent need hideLoading.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.Float.AccountSecurityView;

import java.util.HashMap;
import java.util.Map;

public final class AccountSecurityPresenter extends BasePresenter<AccountSecurityView> {
    /**
     * Set by a successful fetchBoundMobile reply and reset to null by an unsuccessful one.
     * resetPassword reads it as the phone to reset.
     */
    private String boundMobile;

    public String getBoundMobile() {
        return boundMobile;
    }

    /**
     * Only the common parameters are sent. A success reply carries the phone in message, which
     * BaseRequest fills from errmsg or error, and switches to "set". Any other reply clears the
     * phone and switches to "change".
     */
    public void fetchBoundMobile() {
        Map<String, String> params = CommonUtils.getCommonParams();

        String url = SdkConfig.getBindMobileUrl;
        new PassThroughRequest().post(url, params, new HttpCallback() {
            @Override
            public void onFailure(WMError error) {
                // A transport failure closes the screen instead of showing a toast, and it leaves
                // boundMobile as it was.
                try {
                    getView().closeView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(HttpEntity response) {
                if (response.success) {
                    boundMobile = response.message;
                    try {
                        getView().switchView("set");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    WMLog.logError("bind," + boundMobile);
                } else {
                    boundMobile = null;
                    try {
                        getView().switchView("change");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void changePassword(String oldPass, String newPass, String newPassConfirm)
            throws Exception {
        // Trimming comes before the empty checks, so input of only spaces counts as empty. A null
        // argument throws NullPointerException here, which the throws clause passes to the caller.
        oldPass = oldPass.trim();
        newPass = newPass.trim();
        newPassConfirm = newPassConfirm.trim();

        if (CommonUtils.isEmpty(oldPass)) {
            getView().showToast("旧密码不能为空");
            return;
        }
        if (CommonUtils.isEmpty(newPass)) {
            getView().showToast("新密码不能为空");
            return;
        }
        if (CommonUtils.isEmpty(newPassConfirm)) {
            getView().showToast("确认新密码不能为空");
            return;
        }
        // The checks stop at the first failure, in a fixed order: empty fields, then the match,
        // then format. For example, new " 12_3" and confirm "12_3" trim to equal values, pass here
        // and go on to the format checks.
        if (!newPass.equals(newPassConfirm)) {
            getView().showToast("两次输入的新密码不一致");
            return;
        }
        if (!CommonUtils.isValidPassword(oldPass)) {
            getView().showToast("旧密码格式错误");
            return;
        }
        if (!CommonUtils.isValidPassword(newPass)) {
            getView().showToast("新密码格式错误，只能由数字和下划线组成");
            return;
        }

        // 发送修改密码请求
        getView().showLoading("修改帐号密码中···");

        // The user name comes from the current session, not from input, so currentUser must be set
        // before this runs.
        String username = SdkContext.getInstance().currentUser.getUserName();
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("oldpassword", oldPass);
        params.put("password", newPass);

        String url = SdkConfig.changePassUrl;
        new PassThroughRequest().post(url, params, new HttpCallback() {
            @Override
            public void onFailure(WMError error) {
                try {
                    getView().hideLoading();
                    getView().showToast(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(HttpEntity response) {
                try {
                    getView().hideLoading();
                    if (response.success) {
                        getView().showToast("修改密码成功，返回登录");

                    } else {
                        getView().showToast(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void resetPassword(String newPass, String code)
            throws Exception {
        // Only newPass is trimmed. code is checked for emptiness as given and sent unchanged.
        newPass = newPass.trim();

        if (CommonUtils.isEmpty(newPass)) {
            getView().showToast("新密码不能为空");
            return;
        }
        if (!CommonUtils.isValidPassword(newPass)) {
            getView().showToast("新密码格式错误，只能由数字和下划线组成");
            return;
        }
        if (CommonUtils.isEmpty(code)) {
            getView().showToast("手机验证码不能为空");
            return;
        }
        // The local copy fixes the phone for this request. null means no phone is stored, for
        // example before any fetch or after an unsuccessful reply.
        String mobile = boundMobile;
        if (mobile == null) {
            getView().showToast("获取绑定手机失败");
            return;
        }

        // 发送修改密码请求
        getView().showLoading("设置帐号密码中···");

        SdkContext.getInstance().currentUser.getUserId();
        Map<String, String> params = new HashMap<String, String>();
        // The reset is keyed by phone and code, not by user name as in changePassword.
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("password", newPass);

        String url = SdkConfig.findPassUrl;
        new PassThroughRequest().post(url, params, new HttpCallback() {
            @Override
            public void onFailure(WMError error) {
                try {
                    getView().hideLoading();
                    getView().showToast(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(HttpEntity response) {
                try {
                    getView().hideLoading();
                    if (response.success) {
                        getView().showToast("修改密码成功，返回登录");

                    } else {
                        getView().showToast(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void sendMobileCode(String mobile) throws Exception {
        // The phone is not trimmed, so surrounding spaces are left for isMobileNO to judge.
        if (CommonUtils.isEmpty(mobile)) {
            getView().showToast("手机号不能为空");
            return;
        }
        if (!CommonUtils.isMobileNO(mobile)) {
            getView().showToast("手机号格式错误");
            return;
        }

        // 发送请求
        getView().showLoading("获取验证码中···");

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);

        String url = SdkConfig.mobileCodeUrl;
        // This is the only GET request in this presenter; the others use post.
        new PassThroughRequest().get(url, params, new HttpCallback() {
            @Override
            public void onFailure(WMError error) {
                try {
                    getView().hideLoading();
                    getView().showToast(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(HttpEntity response) {
                try {
                    getView().hideLoading();
                    if (response.success) {
                        // The countdown starts only on a success reply, so a failed or rejected
                        // request never starts it.
                        getView().startCountdown();
                        getView().showToast("获取验证码成功");
                    } else {
                        getView().showToast(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
