// Stand-in for the WebView callback listener of the host's analytics library, which this project
// cannot have: it holds only the browser event that the WebView bridge reads.
package com.amplitude.android.internal.webview

import com.google.gson.JsonObject

interface WebViewCallbackListener {
    /** One rrweb event as the page's recorder sends it. */
    class BrowserEvent(val type: Int, val timestamp: Long, val data: JsonObject)
}
