/*
 * Fills a nine-cell grid with dot images, giving a cell the highlighted image when its index
 * appears among the entered digit characters, and the plain image otherwise.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvovik.tt.R;

/**
 * 九宫格圆点Adapter，已输入数字对应的圆点高亮
 *
 */
class DigitAdapter extends BaseAdapter {
	public Context context;

	public DigitAdapter(Context ctxt) {
		this.context = ctxt;
	}

	private char[] digits;

	/**
	 * A null string is ignored, so the previous digits and highlights stay.
	 */
	public void setDigits(String digits) {
		if (digits != null) {
			this.digits = digits.toCharArray();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageDot = new ImageView(context);
		imageDot.setImageResource(R.drawable.eqe);
		if (digits != null) {
			for (int k = 0; k < digits.length; k++) {
				// Subtracting 0x30 turns '0'..'9' into 0..9, so digits "15" highlight positions 1
				// and 5. Positions run 0 to 8, so a '9' matches no cell.
				if (digits[k] - 0x30 == position) {
					imageDot.setImageResource(R.drawable.eqd);
				}
			}
		}

		return imageDot;

	}

}
