package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvovik.tt.R;
import com.obvovik.utils.StoragePaths;

import java.io.File;

/**
 * The "more" menu of AvatarPreviewActivity: take a photo (to avatartempphoto.jpg, request code 1) or pick one from
 * the albums (request code 2); the activity crops and uploads the result.
 */
public class AvatarMenuPopup extends PopupWindow {

	@SuppressLint("InflateParams")
	public AvatarMenuPopup(final Activity activity) {
		// There is no parent for a popup's view, so it is inflated with null, which the annotation
		// allows.
		View contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popupwindow_avatarmore, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the back key close the menu.
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable, here transparent, lets outside touches and back dismiss the popup
		// on older platforms.
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.AnimationPreview);

		contentView.findViewById(R.id.re_callcamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full photo to this file, and the activity reads it there
				// for request code 1.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(StoragePaths.getRootFilePath("avatartempphoto.jpg"))));
				activity.startActivityForResult(intent, 1);
				dismiss();
			}
		});
		contentView.findViewById(R.id.re_selectalbums).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image comes back as a URI in the result data for request code 2.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				activity.startActivityForResult(intent, 2);
				dismiss();
			}
		});
	}

	/** Shows the menu below the anchor; a second call while it shows closes it. */
	public void show(View anchor) {
		if (isShowing()) dismiss();
		else showAsDropDown(anchor, 0, 0);
	}
}
