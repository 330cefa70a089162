/*
 * Parsed API response; success stays false until it is explicitly set.
 */
package com.nortavo.platform.model;

import org.json.JSONObject;

/**
 * 接口返回结果
 */
public class HttpEntity {
	public boolean success = false;
	public String errorCode;
	public String message;
	public JSONObject json;
	public JSONObject data;
	public Object object;
}
