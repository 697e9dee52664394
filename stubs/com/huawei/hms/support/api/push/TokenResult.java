// Stand-in for the Huawei HMS SDK's com.huawei.hms.support.api.push.TokenResult (the HMS SDK is not served here).
// The result object handed to the get-token callback; the app reads nothing from it.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
