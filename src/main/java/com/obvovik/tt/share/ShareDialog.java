/*
 * Builds a modal share confirmation from a ChatEvent and reports the user's choice to a
 * ShareListener. show fills the title, preview text and image from the event, sizes the window,
 * then wires the two buttons. Each button dismisses the dialog before calling the listener, which
 * may be absent. setListener can be called before or after show, since the click handlers read the
 * field only when pressed.
 */
package com.obvovik.tt.share;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.model.ContentType;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.ScreenUtils;

import java.io.Serializable;

/**
 * Shares content into a chat or a team: shows the target (header), a preview of the content and,
 * when showInput is set, a field for a message to leave; send reports that message, cancel nothing.
 */
public class ShareDialog {

	public interface ShareListener {
		void onCancel();

		void onShare(String leaveMsg);
	}

	private Context context;
	private ChatEvent event;
	private ShareListener listener;
	private Dialog dialog;

	public ShareDialog(Context context, ChatEvent event) {
		this.context = context;
		this.event = event;
	}

	public void setListener(ShareListener listener) {
		this.listener = listener;
	}

	public void show() {
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_share, null);
		((TextView) layout.findViewById(R.id.tvTitle)).setText(event.header);
		((TextView) layout.findViewById(R.id.tvShareTitle)).setText(event.title);
		((TextView) layout.findViewById(R.id.tvDescription)).setText(event.desc);
		// The layout must place the preview ImageView as the first child of layoutPreview.
		ImageView image = (ImageView) ((LinearLayout) layout.findViewById(R.id.layoutPreview)).getChildAt(0);
		if (TextUtils.isEmpty(event.image)) {
			image.setVisibility(View.GONE);
		} else if (event.image.startsWith("data:")) {
			image.setImageBitmap(BitmapUtil.base64ToBitmap(event.image.substring(event.image.indexOf(',') + 1)));
		} else {
			new ImageLoadTask(image).execute(event.image);
		}
		final EditText leaveMsg = (EditText) layout.findViewById(R.id.edit_leavemsg);
		leaveMsg.setVisibility(event.showInput ? View.VISIBLE : View.GONE);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the back key and outside touches don't close it and only the two
		// buttons end it.
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		dialog.show();
		LayoutParams params = dialog.getWindow().getAttributes();
		// Width is four fifths of the screen: on a 1080-pixel screen, 1080 - 216 = 864.
		params.width = ScreenUtils.getScreenWidth(context) - (ScreenUtils.getScreenWidth(context) / 5);
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);

		layout.findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		((Button) layout.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					// The field's text is passed even when the field is hidden.
					listener.onShare(leaveMsg.getText().toString());
				}
			}
		});
	}

	/**
	 * Content shared into a chat: text, a link, an image or news.
	 */
	public static class ChatEvent implements Serializable {
		public String name = "";
		public String title = "";
		public String desc = "";
		public String image = "";
		public String url = "";
		public ContentType type = ContentType.TextOnly;
		public boolean showInput = true;
		// the dialog's heading, e.g. "分享到 <name>"
		public String header = "";

		/**
		 * Field-by-field copy; the strings and the enum are immutable, so later changes to either
		 * object don't show in the other.
		 */
		public ChatEvent copy() {
			ChatEvent event = new ChatEvent();
			event.name = name;
			event.title = title;
			event.desc = desc;
			event.image = image;
			event.url = url;
			event.type = type;
			event.showInput = showInput;
			event.header = header;
			return event;
		}
	}
}
