// Stand-in for the Umeng share SDK's com.umeng.socialize.ShareAction (the Umeng SDK is not served here).
// The share targets (WeChat, QQ, SMS through the Umeng SDK) and the share board are outside this build, so
// share() and open() report an error (onError) to the listeners and nothing is claimed as shared; the content
// given with with*() has nowhere to go.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	private SHARE_MEDIA platform;
	private UMShareListener[] listeners = new UMShareListener[0];

	public ShareAction(Activity activity) {
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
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
		return this;
	}

	public ShareAction withText(String text) {
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		return this;
	}

	public void share() {
		fail(platform, "no share SDK for " + platform + " in this build");
	}

	public void open() {
		fail(null, "no share board in this build");
	}

	private void fail(SHARE_MEDIA target, String why) {
		for (UMShareListener l : listeners) {
			if (l != null) {
				l.onError(target, new UnsupportedOperationException(why));
			}
		}
	}
}
