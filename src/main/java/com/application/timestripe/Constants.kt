/*
 * Shared strings for the WebView screen: start page, site root for matching deep links, request
 * header name, JavaScript bridge name and user agent.
 */
package com.application.timestripe

object Constants {
    const val URL = "https://timestripe.com/android/webview/"
    const val URL_DEFAULT = "https://timestripe.com/"
    const val HEADER = "X-Timestripe-Android-Version"
    const val ANDROID_JS = "Android"
    const val WEB_AGENT =
        "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/101.0.4951.54 Mobile Safari/537.36"
}
