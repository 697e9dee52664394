// Stand-in for the Huawei HMS agent's connect callback, named as the app calls it,
// com.huawei.android.hms.agent.common.a.a (the HMS SDK is not served here). a(rst) gets the connect result, 0 = connected.
package com.huawei.android.hms.agent.common.a;

public interface a {
	void a(int rst);
}
