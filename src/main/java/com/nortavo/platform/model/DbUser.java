/*
 * Public-field record of a locally saved account and its token.
 */
package com.nortavo.platform.model;

/**
 * 本地保存的账号
 */
public class DbUser {
	public String userId;
	public String userName;
	public String tokenTime;
	public String client;
	public String token;
}
