package com.nortavo.platform.presenter.Float;

import com.nortavo.platform.presenter.BasePresenter;

/**
 * 客服页面：内容全部来自sessionData，没有请求
 */
public final class KeFuPresenter extends BasePresenter<Object> {
}
