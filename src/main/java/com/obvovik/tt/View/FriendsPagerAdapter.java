/*
 * Backs a two-page pager: position 0 gets a new LuckRedPacketFragment, position 1 a new
 * AverageRedPacketFragment, and any other position yields null.
 */
package com.obvovik.tt.View;

import android.support.v4.app.Fragment;

public class FriendsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
	/**
	 * Must match the cases handled in getItem.
	 */
	public static final int PAGE_COUNT = 2;
	
	public FriendsPagerAdapter(android.support.v4.app.FragmentManager fm) {   
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = new LuckRedPacketFragment();
			break;
		case 1:
			fragment = new AverageRedPacketFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
