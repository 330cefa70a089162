/*
 * Gives presenters a weakly held view reference that attachView sets, getView reads and detachView
 * clears.
 */
package com.nortavo.platform.presenter;

import com.nortavo.platform.common.WMLog;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class BasePresenter<T> {
	
    protected Reference<T> viewRef; //View接口类型的弱引用

    //建立关联
    public final void attachView(T view) {
        viewRef = new WeakReference<T>(view);
    }

    //获取View
    protected final T getView() throws Exception {
    	T v = null;
    	try {
    		// Before attachView or after detachView, viewRef is null, so this line throws
    		// NullPointerException, which is logged and rethrown. A view that has been collected
    		// yields null instead.
    		v = viewRef.get();
    	} catch (Exception e) {
    		WMLog.logError("WMBasePresenter.getView() throw " + e.getMessage());
    		throw e;
    	}
        return v;
    }

    //解除关联
    public final void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }
}
