/*
 * An empty LinearLayout subclass, plus an Entry record of three texts and a LEFT or RIGHT Side.
 */
package com.obvovik.jsapi.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class SideLayout extends LinearLayout {
  public static class Entry {
    public String title;
    public String message;
    public String extra;
    public SideLayout.Side side;
  }

  public static enum Side {LEFT, RIGHT};

  public SideLayout(Context context) {
    super(context);
  }
}
