package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.presenter.BasePresenter;

/**
 * 悬浮窗网页：页面自己加载，没有请求
 */
public final class WebViewPresenter extends BasePresenter<Object> {
}
