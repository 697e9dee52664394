/*
 * A full-width popup offering save, an optional scan, and cancel, which passes each button click
 * to an OnPopupClickListener. Building it dims the host activity's window to half opacity. It
 * dismisses itself when a touch is released above the button panel. The context passed in must be
 * an Activity, because the dimming casts it to one.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obvovik.tt.R;

public class SavePhotoPopupWindow extends PopupWindow implements View.OnClickListener
{
	private Context context;
	private android.view.View contentView;
	private Button saveButton;
	private Button scanButton;
	private Button cancelButton;
	private OnPopupClickListener listener;
	/**
	 * showScan decides whether the scan button is shown or removed from the layout.
	 */
	@SuppressLint("InflateParams")
	public SavePhotoPopupWindow(Context context, boolean showScan)
	{
		super();
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow_savephoto, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Applies the size, focus and outside-touch settings to the popup.
		update();
		// The host window stays at 0.5 alpha until setBackgroundAlpha is called again.
		setBackgroundAlpha(0.5f);
		// A fully transparent background drawable, so only the layout's own colours show.
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setAnimationStyle(R.style.AnimationSavePhoto);
		saveButton = (Button) contentView.findViewById(R.id.btn_save_photo);
		scanButton = (Button) contentView.findViewById(R.id.btn_scan_qrcode);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		if (showScan)
		{
			scanButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden button takes no space.
			scanButton.setVisibility(View.GONE);
		}
		saveButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		contentView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The touch y is relative to the content view, so a release above the panel's top
				// edge counts as a touch outside it; every touch is consumed.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < height)
					{
						dismiss();
					}
				}
				return true;
			}
		});
	}

	public void setBackgroundAlpha(float bgAlpha)
	{
		// Casts the context to Activity, so any other context throws ClassCastException; alpha
		// runs from 0.0 to 1.0.
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		((Activity) context).getWindow().setAttributes(lp);
	}

	public interface OnPopupClickListener
	{
		public void onItemClick(View v);
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are dropped while no listener is set; the listener tells the buttons apart by the
		// view passed in.
		if (listener != null)
		{
			listener.onItemClick(v);
		}
	}

	public void setOnPopupClickListener(OnPopupClickListener listener)
	{
		// Replaces any earlier listener; null turns click forwarding off.
		this.listener = listener;
	}
}
