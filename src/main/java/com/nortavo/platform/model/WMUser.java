/*
 * Logged-in user record whose public fields are also exposed through getters and setters, so
 * direct field access and accessor calls read the same values.
 */
package com.nortavo.platform.model;

/**
 * 登录用户
 */
public class WMUser {
	public String userId;
	public String userName;
	public String tokenTime;
	public String client;
	/**
	 * The token is stored as given, with tokenTime beside it; nothing here interprets tokenTime.
	 */
	public String token;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTokenTime() {
		return tokenTime;
	}

	public void setTokenTime(String tokenTime) {
		this.tokenTime = tokenTime;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
