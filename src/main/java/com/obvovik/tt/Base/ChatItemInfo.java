/*
 * Plain bean holding an integer id, a name and a text, read and written only through its getters
 * and setters.
 */
package com.obvovik.tt.Base;

public class ChatItemInfo {
	private int id;
	private String name;
	private String text;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
