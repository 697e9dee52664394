/*
 * Holds an official account's id, title, action and icon as a plain bean, with one getter and one
 * setter per field and no other logic.
 */
package com.obvovik.tt.contact;

/**
 * 公众号信息
 */
public class OfficialInfo {
	private int accountId;
	private String title;

	private String action;

	private String icon;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getIcon() {
		return this.icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
