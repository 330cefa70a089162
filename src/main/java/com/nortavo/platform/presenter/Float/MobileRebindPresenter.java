/*
 * Drives a two-step mobile change. In "check" mode, submit verifies a code at checkMobileCodeUrl
 * and tells the view to switch to "rebind"; after that, submit posts to rebindMobileUrl and closes
 * the page. The mode lives in type, which the view writes, and is read at submit time. Unlike
 * MobileBindPresenter, these methods let view exceptions from validation reach the caller before
 * any request is sent.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.Float.MobileRebindView;

import java.util.HashMap;
import java.util.Map;

/**
 * 换绑密保手机：先用原手机验证码验证（"check"），再绑定新手机（"rebind"）
 */
public final class MobileRebindPresenter extends BasePresenter<MobileRebindView> {
    /**
     * 原密保手机，由页面从Intent里放入
     */
    public String mobile;
    /**
     * 当前步骤，由页面的setMode写入
     */
    public String type = "check";

    /**
     * Validates the mobile itself and shows loading only once both checks pass. The GET carries
     * just the mobile, without the common params.
     */
    public void sendCode(String mobile) throws Exception {
        if (CommonUtils.isEmpty(mobile)) {
            getView().showError("手机号不能为空");
            return;
        }
        if (!CommonUtils.isMobileNO(mobile)) {
            getView().showError("手机号格式错误");
            return;
        }
        getView().showLoading();
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        new PassThroughRequest().get(SdkConfig.mobileCodeUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    if (response.success) {
                        getView().startCountdown();
                        getView().showToast("获取验证码成功");
                    } else {
                        getView().showError(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().showError(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * "check"时验证原手机的验证码，通过后页面切到输入新手机；否则提交新手机换绑，成功后关闭页面
     */
    public void submit(String mobile, String code) throws Exception {
        if (CommonUtils.isEmpty(mobile)) {
            getView().showError("手机号不能为空");
            return;
        }
        if (!CommonUtils.isMobileNO(mobile)) {
            getView().showError("手机号格式错误");
            return;
        }
        // Unlike MobileBindPresenter.checkValid, an empty code is rejected here, and the code's
        // characters are not checked for digits.
        if (CommonUtils.isEmpty(code)) {
            getView().showError("验证码不能为空");
            return;
        }
        getView().showLoading();
        // Captured before the request, so the response branch follows the mode at submit time even
        // if setMode changes type while the request is in flight.
        final boolean checking = "check".equals(type);
        HashMap<String, String> params = CommonUtils.getCommonParams();
        params.put("mobile", mobile);
        params.put("code", code.trim());
        // With type "check", the code goes to checkMobileCodeUrl and success calls
        // setMode("rebind"). Once the view has written "rebind" into type, the next submit goes to
        // rebindMobileUrl.
        String url = checking ? SdkConfig.checkMobileCodeUrl : SdkConfig.rebindMobileUrl;
        new PassThroughRequest().post(url, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    // A server rejection shows its message and keeps the current mode, so the user
                    // can retry the same step.
                    if (!response.success) {
                        getView().showError(response.message);
                    } else if (checking) {
                        getView().showToast("验证成功，请输入新密保手机");
                        getView().setMode("rebind");
                    } else {
                        getView().showToast("修改密保手机成功");
                        getView().closeActivity();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().showError(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
