// Stand-in for the Tencent X5 SDK's com.tencent.smtt.sdk.ValueCallback: the platform's ValueCallback under the X5 name.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
