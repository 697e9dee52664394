/*
 * Shows a fixed list of pre-built views as ViewPager pages. A page's view is added when the page
 * is instantiated and removed when it is destroyed.
 */
package com.obvovik.face.qq;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FacePagerAdapter extends PagerAdapter {

	List<View> views=new ArrayList<View>();

	public FacePagerAdapter(List<View> views) {
		this.views=views;
	}

	@Override
	public Object instantiateItem(View container, int position){
		((ViewPager) container).addView(views.get(position));
		// The view itself is the page key, so isViewFromObject can match it by identity.
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object){
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
