/*
 * Callback pair reporting whether loading the remote configuration succeeded or failed.
 */
package com.nortavo.platform.listener;

/**
 * 远程配置加载结果
 */
public interface ConfigListener {
	void onSuccess();

	void onFailure();
}
