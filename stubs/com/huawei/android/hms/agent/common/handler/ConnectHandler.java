// Stand-in for the Huawei HMS agent's connect callback com.huawei.android.hms.agent.common.handler.ConnectHandler
// (the HMS SDK is not served here). onConnect(rst) gets the connect result, 0 = connected.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
	void onConnect(int rst);
}
