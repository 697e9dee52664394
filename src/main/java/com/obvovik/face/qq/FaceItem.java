/*
 * Plain holder for one chat-bar cell: a drawable resource id, a label and a type value, with
 * public fields and matching accessors.
 */
package com.obvovik.face.qq;

public class FaceItem {
	public int icon;
	public String label;
	public int type;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
