/*
 * Plain holder for a titled text entry: the constructor sets title, summary, url and remark, each
 * of which has a getter and setter, and the boolean flag starts as false.
 */
package com.obvovik.tt.contact;

/**
 * @description 文本内容
 */
public class Record {

	private String title;//标题
	private String summary;//摘要
	private String url;//链接

	private String remark;//备注

	private boolean flag;

	/**
	 * No argument is checked, so any of the four values may be null.
	 */
	public Record(String title, String summary, String url, String remark) {
		super();
		this.title = title;
		this.summary = summary;
		this.url = url;
		this.remark = remark;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
