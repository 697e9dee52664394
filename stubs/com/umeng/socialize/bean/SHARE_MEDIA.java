// Stand-in for the Umeng share SDK's com.umeng.socialize.bean.SHARE_MEDIA (the Umeng SDK is not served here).
// The share targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, SMS
}
