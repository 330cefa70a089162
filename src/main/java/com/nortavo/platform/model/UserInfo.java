/*
 * Mutable bean holding the float panel's user profile. FloatMainPresenter stores the parsed
 * instance in SdkContext.sessionData and then asks its view to show it. Every field is set through
 * plain setters with no checks, so strings stay null, sign stays 0 and showPay stays false until
 * filled in. No field is derived from another, and getters return exactly what was last set.
 */
package com.nortavo.platform.model;

/**
 * 浮窗面板用户信息
 */
public class UserInfo {
	private String uid;
	private String face;
	private String username;
	/**
	 * Amounts are held as strings; nothing here parses them as numbers.
	 */
	private String money;
	private String redpacketValue;
	private String kefuMobile;
	private String kefuQq;
	private String kefuWechat;
	private String tips1;
	private String tips2;
	/**
	 * vipLevel and nextVipLevel are separate strings; nothing here compares or orders them.
	 */
	private String vipLevel;
	private String nextVipLevel;
	private String nextProcess;
	/**
	 * The only boolean field; it defaults to false when never set.
	 */
	private boolean showPay;
	/**
	 * An int, unlike its neighbours, so an unset value reads as 0 rather than null.
	 */
	private int sign;
	private String payChannel;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getRedpacketValue() {
		return redpacketValue;
	}

	public void setRedpacketValue(String redpacketValue) {
		this.redpacketValue = redpacketValue;
	}

	public String getKefuMobile() {
		return kefuMobile;
	}

	public void setKefuMobile(String kefuMobile) {
		this.kefuMobile = kefuMobile;
	}

	public String getKefuQq() {
		return kefuQq;
	}

	public void setKefuQq(String kefuQq) {
		this.kefuQq = kefuQq;
	}

	public String getKefuWechat() {
		return kefuWechat;
	}

	public void setKefuWechat(String kefuWechat) {
		this.kefuWechat = kefuWechat;
	}

	public String getTips1() {
		return tips1;
	}

	public void setTips1(String tips1) {
		this.tips1 = tips1;
	}

	public String getTips2() {
		return tips2;
	}

	public void setTips2(String tips2) {
		this.tips2 = tips2;
	}

	public String getVipLevel() {
		return vipLevel;
	}

	public void setVipLevel(String vipLevel) {
		this.vipLevel = vipLevel;
	}

	public String getNextVipLevel() {
		return nextVipLevel;
	}

	public void setNextVipLevel(String nextVipLevel) {
		this.nextVipLevel = nextVipLevel;
	}

	public String getNextProcess() {
		return nextProcess;
	}

	public void setNextProcess(String nextProcess) {
		this.nextProcess = nextProcess;
	}

	public boolean isShowPay() {
		return showPay;
	}

	public void setShowPay(boolean showPay) {
		this.showPay = showPay;
	}

	public int getSign() {
		return sign;
	}

	public void setSign(int sign) {
		this.sign = sign;
	}

	public String getPayChannel() {
		return payChannel;
	}

	public void setPayChannel(String payChannel) {
		this.payChannel = payChannel;
	}
}
