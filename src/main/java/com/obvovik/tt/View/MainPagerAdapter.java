/*
 * Five-page pager backed by a caller-supplied fragment array, with positions wrapping around the
 * array length. Every item reports POSITION_NONE, so notifyDataSetChanged makes the pager
 * instantiate its pages again. instantiateItem then replaces a flagged page's existing fragment
 * with the one in the array, reusing its tag, and clears the flag.
 */
package com.obvovik.tt.View;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
	public static final int PAGE_COUNT = 5;  
	
	
	private android.support.v4.app.FragmentManager fragmentManager;
	
	private Fragment[] pages;
	
	// a page flagged here has its fragment swapped in on the next instantiation
	boolean[] pageDirty = { false, false, false, false, false };
	
	public MainPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, Fragment[] pages) {
		super(fragmentManager);
		this.pages = pages;
		this.fragmentManager = fragmentManager;        
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment fragment = pages[pos % pages.length];
		return pages[pos % pages.length];
	}

	@Override
	public int getItemPosition(Object object) {

		// -2 is PagerAdapter.POSITION_NONE.
		return -2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class reuses a fragment already in the manager under this page's tag, and calls
		// getItem only when there is none.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);  		

		String viewId = fragment.getTag();
		if (pageDirty[position % pageDirty.length]) {	
			android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();  
			ft.remove(fragment);

			fragment = pages[position % pages.length];
			// The new fragment keeps the old tag, so the base class finds it on later
			// instantiations.
			ft.add(container.getId(), fragment, viewId);	
			ft.attach(fragment);
			ft.commit();
			
			pageDirty[position % pageDirty.length] = false;
		}
		
		return fragment; 
	}
	
	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
