/*
 * Mutable bean for the payment details the game supplies. All values are strings set through
 * setters, with no validation or formatting here.
 */
package com.nortavo.platform.model;

/**
 * 游戏传入的支付信息
 */
public class WMPayInfo {
	/**
	 * Because the amount is a string, its format and unit are whatever the caller supplies;
	 * nothing here parses it.
	 */
	private String amount;
	private String description;
	private String serverId;
	private String extendInfo;
	private String orderId;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
