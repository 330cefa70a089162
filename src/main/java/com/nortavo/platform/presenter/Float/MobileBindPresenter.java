/*
 * Runs the bind-mobile page. loadBindStatus decides whether the page shows a bound number or the
 * bind form, and checkValid screens input before either request. getMobileBindCode requests a code
 * and starts the countdown, and tryBindMobile submits the bind. boundMobile is the shared state,
 * set from the status reply or from the just-bound number. Every view call is wrapped, so a
 * throwing view is printed rather than propagated.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.Float.MobileBindView;

import java.util.HashMap;
import java.util.Map;

/**
 * 密保手机：查询绑定状态、获取验证码、绑定
 */
public final class MobileBindPresenter extends BasePresenter<MobileBindView> {
    /**
     * 服务器返回的已绑定手机，未绑定或未查询时为null
     */
    private String boundMobile;

    public String getBoundMobile() {
        return boundMobile;
    }

    /**
     * 已绑定时服务器把手机号放在message里，页面显示手机；否则显示绑定输入
     */
    public void loadBindStatus() {
        new PassThroughRequest().post(SdkConfig.getBindMobileUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    if (response.success) {
                        // On success the number comes from message rather than data, so the
                        // message field carries the payload here.
                        boundMobile = response.message;
                        getView().setLayoutState("show");
                    } else {
                        boundMobile = null;
                        getView().setLayoutState("bind");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A network failure leaves boundMobile and the layout unchanged and only raises an
            // alert.
            @Override
            public void onFailure(WMError error) {
                try {
                    getView().showAlert(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取验证码和绑定都先调用这里：手机号必须正确；验证码为空时通过（获取验证码时还没有），填了则必须是数字
     */
    public boolean checkValid(String mobile, String code) {
        // Checks run in order and the first failure wins, so an empty mobile is reported before
        // any format problem. For example, with a valid mobile the code " 12a" trims to "12a" and
        // fails the digit match, " 123 " passes, and an empty code passes.
        String message = null;
        if (CommonUtils.isEmpty(mobile)) {
            message = "手机号不能为空";
        } else if (!CommonUtils.isMobileNO(mobile)) {
            message = "手机号格式错误";
        } else if (!CommonUtils.isEmpty(code) && !code.trim().matches("\\d+")) {
            message = "验证码格式错误";
        }
        if (message == null) {
            return true;
        }
        try {
            getView().showAlert(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false means the alert has already been requested, so callers only need to stop.
        return false;
    }

    public void getMobileBindCode(String mobile) {
        // Only the mobile is sent, without the common params, and over GET rather than POST as in
        // the bind request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        new PassThroughRequest().get(SdkConfig.mobileCodeUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    // hideLoading runs first on both paths, so loading is dismissed before any
                    // result appears.
                    getView().hideLoading();
                    if (response.success) {
                        getView().startCountdown();
                        getView().showToast("获取验证码成功");
                    } else {
                        getView().showAlert(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().hideLoading();
                    getView().showAlert(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void tryBindMobile(final String mobile, String code) {
        try {
            // checkValid lets an empty code through, so it is caught here, with loading hidden
            // before the alert.
            if (CommonUtils.isEmpty(code)) {
                getView().hideLoading();
                getView().showAlert("验证码不能为空");
                return;
            }
        } catch (Exception e) {
            // If the view throws, the bind is abandoned rather than sent.
            e.printStackTrace();
            return;
        }
        HashMap<String, String> params = CommonUtils.getCommonParams();
        params.put("mobile", mobile);
        // The code is trimmed before sending, matching checkValid's trimmed digit test; the mobile
        // is sent untrimmed.
        params.put("code", code.trim());
        new PassThroughRequest().post(SdkConfig.bindMobileUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    getView().hideLoading();
                    if (response.success) {
                        // The local number comes from the argument, not the response, so
                        // getBoundMobile reflects what was submitted.
                        boundMobile = mobile;
                        WMLog.logError("bind," + boundMobile);
                        getView().showToast("绑定成功");
                        getView().setLayoutState("show");
                    } else {
                        getView().showAlert(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().hideLoading();
                    getView().showAlert(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
