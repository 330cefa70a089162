/*
 * Feeds the float panel. refreshUserInfo stores the parsed profile in SdkContext.sessionData,
 * refreshBlocks refills the shared blocks list, and onFirstBlockClick clears the new flag on block
 * id 1 after the server accepts the read. Each success path ends by asking the view to redraw.
 * Failures are only logged, leaving the previous profile or blocks in place.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.SdkContext;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.ActivityItem;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.UserInfo;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.ActivityListRequest;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.request.UserInfoRequest;
import com.nortavo.platform.viewinterface.Float.FloatMainView;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮窗主面板：用户信息和功能块
 */
public final class FloatMainPresenter extends BasePresenter<FloatMainView> {
    /**
     * 面板上的功能块。始终是同一个列表，刷新时替换其内容，面板的适配器和点击都读它。
     */
    public final List<ActivityItem> blocks = new ArrayList<ActivityItem>();

    /**
     * Static and reads the SDK-wide current user. It returns "" rather than throwing when no user
     * is logged in; a logged-in user with no name still yields null.
     */
    public static String getUserName() {
        if (SdkContext.getInstance().currentUser == null) {
            return "";
        }
        return SdkContext.getInstance().currentUser.getUserName();
    }

    /**
     * 请求用户信息，存入SdkContext.sessionData后通知面板显示
     */
    public void refreshUserInfo() {
        new UserInfoRequest().post(SdkConfig.floatPanelUserInfoUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                if (response.success && response.object != null) {
                    // The session-wide slot is overwritten only on success, so a failed refresh
                    // keeps the previous profile.
                    SdkContext.getInstance().sessionData = (UserInfo) response.object;
                    try {
                        // Exceptions from the view are printed and swallowed so they do not escape
                        // the callback.
                        getView().showUserInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    WMLog.logError("userinfo failed," + response.message);
                }
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("userinfo error," + error.message);
            }
        });
    }

    /**
     * 请求面板功能块列表，替换blocks的内容后通知面板重建网格
     */
    public void refreshBlocks() {
        new ActivityListRequest().post(SdkConfig.floatPanelMenuUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(HttpEntity response) {
                if (response.success && response.object != null) {
                    // Refilled in place because blocks is final. Since clear runs first, an empty
                    // server list leaves the panel with no blocks.
                    blocks.clear();
                    // The cast is unchecked; if object is not a List, this throws
                    // ClassCastException.
                    blocks.addAll((List<ActivityItem>) response.object);
                    try {
                        getView().showBlockList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    WMLog.logError("blocks failed," + response.message);
                }
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("blocks error," + error.message);
            }
        });
    }

    /**
     * 第一个功能块（公告）被点开：告诉服务器公告已读，成功后去掉它的新消息标记
     */
    public void onFirstBlockClick() {
        // Only the common params are sent, with no block id.
        new PassThroughRequest().post(SdkConfig.userNewsReadUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                if (response.success) {
                    for (ActivityItem block : blocks) {
                        // Matched by id 1 rather than by position, so the flag clears wherever
                        // that block sits in the list. If no block has id 1, nothing changes but
                        // the view still redraws.
                        if (block.getId() == 1) {
                            block.setHasNew(0);
                        }
                    }
                    try {
                        getView().showBlockList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    WMLog.logError("news read failed," + response.message);
                }
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("news read error," + error.message);
            }
        });
    }
}
