/*
 * Extension helpers that configure the WebView, sort and tag its responses, check connectivity and
 * turn incoming view intents into in-app page URLs. A deep link goes from the intent through a
 * host check against the site root, then has its path grafted onto the in-app start page; the
 * other helpers stand alone and keep no state.
 */
package com.application.timestripe

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity

object Extensions {
    /**
     * Changes the receiver in place and returns it. JavaScript must be on for the page to reach
     * the bridge the activity registers.
     */
    fun WebSettings.init(): WebSettings {
        with(this) {
            javaScriptEnabled = true
            userAgentString = Constants.WEB_AGENT
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            useWideViewPort = true
            javaScriptCanOpenWindowsAutomatically = true
            allowContentAccess = true
            allowFileAccess = true
        }
        return this
    }

    fun WebResourceRequest.toUrl(): String {
        return this.url.toString()
    }

    /**
     * Case-sensitive substring checks: a URL under Constants.URL, or one containing any of the
     * three provider words anywhere (path and query included), counts as true.
     */
    fun String.isAuth(): Boolean{
        if (this.startsWith(Constants.URL) || this.contains("google") || this.contains("apple") || this.contains("facebook")){
            return true
        }
        return false
    }

    fun Context.existConnection():Boolean{
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 the active network's transports are inspected; older devices fall back to
        // the deprecated connected flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        connectivityManager.activeNetwork?.also { network ->
            connectivityManager.getNetworkCapabilities(network)?.also { networkCapabilities ->
                return when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            }
        } ?: return false
        // Reached when an active network exists but yields no capabilities: the also block is
        // skipped and the elvis does not fire.
        return false
    } else {
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}

    /**
     * Puts the header into the response's own header map and returns that same object; a null
     * response stays null.
     */
    fun WebResourceResponse?.addHeader(): WebResourceResponse?{
        if(this == null){
            return null
        }else{
            this.responseHeaders.putAll(hashMapOf(Constants.HEADER to
                    "1.0.2")
            )
        }

        return this
    }

    /**
     * Exact, case-sensitive match, so only "true" and "false" give a value; "True" or an empty
     * string gives null.
     */
    fun String.toDarkTheme(): Boolean?{
        return when(this){
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    fun AppCompatActivity.getDeepLink(): String?{
        return this.intent.getDeepLink()
    }

    fun Intent.getDeepLink(): String?{
        return when {
            // Only VIEW intents whose data passes the host check are rewritten; any other intent
            // yields null.
            Intent.ACTION_VIEW == this.action && this.data != null && this.data!!.isTimestripeLink() ->{
                this.data!!.toAndroidTimestripeLink()
            }
            else -> null
        }
    }

    private fun Uri.isTimestripeLink(): Boolean {
        val base = Uri.parse(Constants.URL_DEFAULT)
        // Accepts http or https with a host equal to the site root's host, ignoring case; port and
        // path are not compared.
        return (this.scheme.equals("https", ignoreCase = true) || this.scheme.equals("http", ignoreCase = true)) &&
                this.host.equals(base.host, ignoreCase = true)
    }

    private fun Uri.toAndroidTimestripeLink(): String{
        // Keeps what follows the authority and drops one leading slash, so path "/a/b?c=1" becomes
        // Constants.URL + "a/b?c=1".
        return Constants.URL + this.toString().substringAfter(this.encodedAuthority!!).removePrefix("/")
    }
}
