/*
 * Uploads a caught exception to a remote endpoint. reportException adds the stack trace text to
 * the common request parameters, logs the map, and posts it through PassThroughRequest to
 * SdkConfig.exceptionUploadUrl. The result arrives asynchronously through the callback, which only
 * logs it, so the caller never learns whether the upload succeeded.
 */
package com.nortavo.platform.common;

import com.nortavo.platform.listener.HttpCallback;
import com.nortavo.platform.model.HttpEntity;
import com.nortavo.platform.model.WMError;
import com.nortavo.platform.request.PassThroughRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public final class ExceptionReporter {

	public static void reportException(Exception ex) {
		Map<String, String> params = CommonUtils.getCommonParams();
		params.put("exception", stackTraceOf(ex));
		WMLog.logError("doExUploadLog_map:" + params.toString());
		PassThroughRequest request = new PassThroughRequest();
		request.post(SdkConfig.exceptionUploadUrl, params, new HttpCallback() {
			
			@Override
			public void onResponse(HttpEntity result) {
				if (result.success)
				{    
				    //上传已完成
					WMLog.logError("uploadLog isCompleted:" + result.message);
				}
				else
				{
				    //提交失败
					WMLog.logError("uploadLog no isCompleted:" + result.message);
				}
			}
			
			@Override
			public void onFailure(WMError error) {
				WMLog.logError("uploadLog:" + error.toString());
			}
		});
	}
	
	private static String stackTraceOf(Throwable throwable) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();

            pw = new PrintWriter(sw);

            // printStackTrace writes through pw into sw's in-memory buffer, and the flushes push
            // any text still held in pw before the string is read.
            throwable.printStackTrace(pw);

            pw.flush();
            sw.flush();
        } finally {
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (pw != null) {
                pw.close();
            }

        }

        // Closing a StringWriter has no effect on its buffer, so the text is still readable here
        // after the finally block.
        return sw.toString();
    }
}
