/*
 * Receives a network request's outcome: either a parsed response entity or a failure error.
 */
package com.nortavo.platform.listener;

import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;

/**
 * 网络请求回调，在主线程调用
 */
public abstract class HttpCallback {
	public abstract void onResponse(HttpEntity entity);

	public abstract void onFailure(WMError error);
}
