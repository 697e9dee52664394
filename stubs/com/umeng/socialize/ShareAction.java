// Stand-in for the Umeng share SDK's com.umeng.socialize.ShareAction (the Umeng SDK is not served here).
// Hands the content on the way Android shares with another app: share() starts an ACTION_SEND intent aimed at the
// platform's app (WeChat chat or moments, QQ) with the title (EXTRA_SUBJECT), the text and link (EXTRA_TEXT) and the
// image (EXTRA_STREAM, see UMImage); SMS goes to the messaging app through "smsto:" with the text and link as
// sms_body. open() starts a chooser over the display list. The listeners get onResult once the intent is started
// (from open() with no platform: the user picks it in the chooser) and onError when no app can take it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Arrays;

public class ShareAction {
	private final Activity activity;
	private SHARE_MEDIA platform;
	private SHARE_MEDIA[] displayList;
	private UMShareListener[] listeners = new UMShareListener[0];
	private String title, text, url;
	private UMImage media;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		listeners = new UMShareListener[] { listener };
		return this;
	}

	public ShareAction setListenerList(UMShareListener... list) {
		listeners = list;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		this.url = url;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public void share() {
		start(intent(platform), platform);
	}

	public void open() {
		Intent[] targets = new Intent[displayList.length];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = intent(displayList[i]);
		}
		Intent chooser = Intent.createChooser(targets[0], title);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, Arrays.copyOfRange(targets, 1, targets.length));
		start(chooser, null);
	}

	private Intent intent(SHARE_MEDIA target) {
		String message = text == null ? url : url == null ? text : text + "\n" + url;
		if (target == SHARE_MEDIA.SMS) {
			return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", message);
		}
		String app = target == SHARE_MEDIA.QQ ? "com.tencent.mobileqq" : "com.tencent.mm";
		String screen = target == SHARE_MEDIA.QQ ? "com.tencent.mobileqq.activity.JumpActivity"
				: target == SHARE_MEDIA.WEIXIN ? "com.tencent.mm.ui.tools.ShareImgUI" : "com.tencent.mm.ui.tools.ShareToTimeLineUI";
		Intent send = new Intent(Intent.ACTION_SEND).setClassName(app, screen).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, message);
		if (media != null && media.uri != null) {
			send.setType("image/*").putExtra(Intent.EXTRA_STREAM, media.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return send;
	}

	/**
	 * onCancel is never called here; Umeng calls it when the user backs out of sharing.
	 */
	private void start(Intent intent, SHARE_MEDIA target) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			for (UMShareListener l : listeners) {
				l.onError(target, e);
			}
			return;
		}
		for (UMShareListener l : listeners) {
			l.onResult(target);
		}
	}
}
