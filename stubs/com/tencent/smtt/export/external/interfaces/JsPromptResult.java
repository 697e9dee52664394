// Stand-in for the Tencent X5 SDK's com.tencent.smtt.export.external.interfaces.JsPromptResult (the X5 SDK is not served here).
// Handed to WebChromeClient.onJsPrompt; see JsResult.
package com.tencent.smtt.export.external.interfaces;

public class JsPromptResult extends JsResult {
}
