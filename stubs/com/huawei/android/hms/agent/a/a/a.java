// Stand-in for the Huawei HMS agent's get-token callback, named as the app calls it,
// com.huawei.android.hms.agent.a.a.a (the HMS SDK is not served here). a(rtnCode, result) gets the outcome, 0 = done;
// the token itself arrives at the app's PushReceiver (onToken).
package com.huawei.android.hms.agent.a.a;

import com.huawei.hms.support.api.push.TokenResult;

public interface a {
	void a(int rtnCode, TokenResult tokenResult);
}
