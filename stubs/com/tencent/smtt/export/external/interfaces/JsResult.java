// Stand-in for the Tencent X5 SDK's com.tencent.smtt.export.external.interfaces.JsResult (the X5 SDK is not served here).
// Handed to WebChromeClient.onJsAlert. The stand-in web view runs on android.webkit: while the client's
// onJsAlert returns false (the default) the platform shows the dialog and settles its own result.
package com.tencent.smtt.export.external.interfaces;

public class JsResult {
}
