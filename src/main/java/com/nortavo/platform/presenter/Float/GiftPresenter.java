/*
 * Loads the gift list and claims a single gift, routing results to the view. Failures here are
 * shown to the user through showMessage rather than only logged. Every view call sits inside a try
 * block that prints and swallows exceptions.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.ArticleItem;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.ArticleListRequest;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.Float.GiftView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 礼包中心：礼包列表和领取
 */
public final class GiftPresenter extends BasePresenter<GiftView> {
    private List<ArticleItem> gifts = new ArrayList<ArticleItem>();

    public List<ArticleItem> getGifts() {
        return gifts;
    }

    @SuppressWarnings("unchecked")
    public void loadGifts() {
        new ArticleListRequest().post(SdkConfig.giftListUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                // The try also covers the cast: a non-List object throws ClassCastException, which
                // is printed instead of reaching the view.
                try {
                    if (response.success && response.object != null) {
                        // Reassigns the list, so lists previously returned by getGifts keep the
                        // old contents.
                        gifts = (List<ArticleItem>) response.object;
                        getView().refreshGiftList();
                    } else {
                        getView().showMessage(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().showMessage(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 领取礼包，成功后显示卡号
     */
    public void receiveGift(int id) {
        try {
            // Shown before the request is sent; if the view throws here, the exception is printed
            // and the request still goes out.
            getView().showLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, String> params = CommonUtils.getCommonParams();
        // The gift id is sent as a decimal string alongside the common params.
        params.put("id", String.valueOf(id));
        new PassThroughRequest().post(SdkConfig.getGiftUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                try {
                    // A missing data object or a missing code both reach the isEmpty check as "",
                    // so a successful response without a code goes to the message branch. For
                    // example, success with data {"code":"AB12"} shows AB12.
                    String code = response.data == null ? "" : response.data.optString("code");
                    if (response.success && !CommonUtils.isEmpty(code)) {
                        WMLog.logError("gift code," + code);
                        getView().showGiftCode(code);
                    } else {
                        getView().showMessage(response.message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(WMError error) {
                try {
                    getView().showMessage(error.message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
