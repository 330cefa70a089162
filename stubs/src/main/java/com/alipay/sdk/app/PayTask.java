// Stand-in for the Alipay SDK's pay task (com.alipay.sdk.app.PayTask). It takes no payment: pay() answers
// resultStatus 6001 (the user cancelled), in the SDK's "key={value};..." result form.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the SDK's call, so it must run off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PayTask.pay must not run on the main thread");
        }
        Log.i("PayTask", "stand-in, activity=" + activity.getClass().getSimpleName() + " order=" + orderInfo);
        // isShowPayLoading is ignored here; in the SDK it decides whether a loading view shows.
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
