package com.obvovik.tt.View;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two tabs of RedpacketsTeamsendActivity: page 0 (TAB_LUCK) a luck red packet, page 1
 * (TAB_AVERAGE) a red packet of equal shares.
 */
public class RedpacketPagerAdapter extends FragmentPagerAdapter {

	public RedpacketPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		// Every position other than TAB_LUCK gets the equal-shares page; getCount fixes the pages
		// at 2.
		if (position == RedpacketsTeamsendActivity.TAB_LUCK) {
			return new LuckRedPacketFragment();
		}
		return new AverageRedPacketFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
