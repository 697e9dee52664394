package com.obvovik.tt.View;

import android.support.v4.app.Fragment;

/**
 * Builds a new fragment for each of the two pages. Any other position gives null.
 */
public class FriendsPagerAdapter extends android.support.v4.app.o {
	
	public static final int PAGE_COUNT = 2;
	
	public FriendsPagerAdapter(android.support.v4.app.m fm) {   
		super(fm);
	}

	@Override
	public Fragment a(int position) {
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
	public int b() {
		return PAGE_COUNT;
	}
}
