// Stand-in for the Huawei HMS agent's get-token callback com.huawei.android.hms.agent.push.handler.GetTokenHandler
// (the HMS SDK is not served here). onResult(rtnCode, result) gets the outcome, 0 = done;
// the token itself arrives at the app's PushReceiver (onToken).
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {
	void onResult(int rtnCode, TokenResult tokenResult);
}
