/*
 * Keeps the message-center list and issues its load, mark-read and delete requests. The view sets
 * selectedId and selectedPosition, both -1 at start, before calling updateEmailStatus or
 * removeSelectedEmail. Deletion edits the local list first and reloads from the server only when
 * the request fails.
 */
package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.common.CommonUtils;
import com.nortavo.platform.common.SdkConfig;
import com.nortavo.platform.common.WMLog;
import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.NoticeItem;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.presenter.BasePresenter;
import com.nortavo.platform.request.NoticeListRequest;
import com.nortavo.platform.request.PassThroughRequest;
import com.nortavo.platform.viewinterface.Float.EmailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息中心：站内信列表、已读、删除
 */
public final class EmailPresenter extends BasePresenter<EmailView> {
    private List<NoticeItem> emails = new ArrayList<NoticeItem>();
    /**
     * Server id of the chosen message, sent as the "id" parameter; if it is never set, "-1" is
     * sent.
     */
    private int selectedId = -1;
    /**
     * Index into emails, used only for the local removal and reset to -1 afterwards.
     */
    private int selectedPosition = -1;

    public List<NoticeItem> getEmails() {
        return emails;
    }

    public void setEmails(List<NoticeItem> emails) {
        this.emails = emails;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @SuppressWarnings("unchecked")
    public void loadEmails() {
        new NoticeListRequest().post(SdkConfig.userEmailUrl, CommonUtils.getCommonParams(), new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                if (response.success && response.object != null) {
                    // The list reference is replaced, so a list obtained earlier from getEmails no
                    // longer reflects later loads.
                    emails = (List<NoticeItem>) response.object;
                    // Any exception from the view call is printed and swallowed, so a failing view
                    // does not break the callback.
                    try {
                        getView().refreshEmailList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    WMLog.logError("emails failed," + response.message);
                }
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("emails error," + error.message);
            }
        });
    }

    /**
     * 把选中的邮件标记为已读（列表里已先改好）
     */
    public void updateEmailStatus() {
        HashMap<String, String> params = CommonUtils.getCommonParams();
        // The response is only logged; nothing here changes the list or rolls back on failure.
        params.put("id", String.valueOf(selectedId));
        new PassThroughRequest().post(SdkConfig.userEmailReadUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                WMLog.logError("email read," + response.success + "," + response.message);
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("email read error," + error.message);
            }
        });
    }

    /**
     * 从列表中去掉选中的邮件并通知服务器删除；服务器未删除时重新加载列表
     */
    public void removeSelectedEmail() {
        // The bounds check skips the local removal for an unset or stale position, such as -1 or
        // an index past the end after a reload. The request is still sent with selectedId.
        if (selectedPosition >= 0 && selectedPosition < emails.size()) {
            emails.remove(selectedPosition);
        }
        // Reset so that a second call without a new selection does not remove another item.
        selectedPosition = -1;
        HashMap<String, String> params = CommonUtils.getCommonParams();
        params.put("id", String.valueOf(selectedId));
        new PassThroughRequest().post(SdkConfig.userEmailRemoveUrl, params, new HttpCallback() {
            @Override
            public void onResponse(HttpEntity response) {
                if (!response.success) {
                    WMLog.logError("email remove failed," + response.message);
                    // Reloading replaces the locally edited list with the server's list, restoring
                    // the item the server kept.
                    loadEmails();
                }
            }

            @Override
            public void onFailure(WMError error) {
                WMLog.logError("email remove error," + error.message);
                loadEmails();
            }
        });
    }
}
