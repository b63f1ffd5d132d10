/*
 * Hosts the web app in a single WebView and reflects its state in native views and system bar
 * colours. Creation checks connectivity once, then shows either a loading view while the start or
 * deep-link page loads, or an error view whose button restarts the activity. The page drives the
 * native side through the "Android" JavaScript bridge: it reveals the WebView when loaded, reports
 * the user's theme so the bars can be recoloured, and reports errors that trigger a reload. The
 * WebView client stamps a version header on non-auth responses, and the chrome client routes file
 * pickers through an activity-result launcher, keeping at most one pending callback in
 * uploadMessage.
 */
package com.application.timestripe

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.application.timestripe.Extensions.addHeader
import com.application.timestripe.Extensions.existConnection
import com.application.timestripe.Extensions.getDeepLink
import com.application.timestripe.Extensions.init
import com.application.timestripe.Extensions.isAuth
import com.application.timestripe.Extensions.toDarkTheme
import com.application.timestripe.Extensions.toUrl
import com.application.timestripe.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.net.UnknownHostException

class MainActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityMainBinding
    internal lateinit var webView: WebView
    /**
     * null means follow the system night mode; only userUpdated sets it.
     */
    internal var isDarkTheme: Boolean? = null
    /**
     * Set by the page's becameReady bridge call and never reset.
     */
    internal var becameReady = false
    /**
     * Registered at construction, since launchers must exist before the activity starts. The
     * result is parsed into URIs and handed to the pending page callback.
     */
    private val fileUploadResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            uploadMessage?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.resultCode, result.data
                )
            )
            // Cleared so onShowFileChooser does not answer an already answered callback a second
            // time.
            uploadMessage = null
        }
    private var uploadMessage: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Sets the binding's root as the content view, replacing the layout above; binding and
        // webView must be set before anything below touches them.
        inflateView()

        // Process-wide switch that turns off remote inspection of WebView contents.
        WebView.setWebContentsDebuggingEnabled(false)
        // The bars follow the system night mode until the page reports the user's theme.
        setDefaultTheme()
        // Checked only once per activity instance. When offline the WebView is never set up, and
        // only the restart button leads to another check.
        if (applicationContext.existConnection()) {
            displayLoading()

            if (getDeepLink() != null) {
                setupWebView(getDeepLink()!!)
            } else {
                setupWebView(Constants.URL)
            }
        } else {
            displayConnectionError()
        }
    }


    /**
     * Loads a deep link into the existing WebView and ignores any other intent. The activity's own
     * intent is not replaced, so the restart paths relaunch with the original one.
     */
    override fun onNewIntent(intent: Intent?) {
        val deeplink = intent?.getDeepLink()
        deeplink?.let {
            webView.loadUrl(it)
        }
        super.onNewIntent(intent)
    }

    private fun inflateView() {
        binding = ActivityMainBinding.inflate(layoutInflater)
        webView = binding.webView
        setContentView(binding.root)
    }

    private fun setupWebView(url: String) {


        // Settings are applied before any load. The load itself is posted, so it runs after this
        // method has added the bridge and both clients, and the first page already sees them.
        webView.settings.init()
        webView.post {
            webView.loadUrl(url)
        }


        // Bridge methods run on a WebView background thread, so anything touching views is posted
        // to the UI thread.
        webView.addJavascriptInterface(object {

            @JavascriptInterface
            fun didLoad() {
                // Swaps the loading view for the WebView once the page says it has loaded.
                webView.post { displayWebView() }

            }

            @JavascriptInterface
            fun didLogout() {
                // On logout the bars drop back to the system-mode colours.
                webView.post { setDefaultTheme() }
            }

            @JavascriptInterface
            fun becameReady() {
                becameReady = true
            }

            @JavascriptInterface
            fun openUrl(url: String) {
                val webpage: Uri = Uri.parse(url)
                // Only http and https links are handed to an outside app; any other scheme is
                // silently dropped.
                if (webpage.scheme != "https" && webpage.scheme != "http") return
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            }

            @JavascriptInterface
            fun jsException(
                message: String,
                source: String,
                lineno: Int,
                colno: Int,
                error: String
            ) {

                // The error details are not shown. The user gets a snackbar whose action recreates
                // the activity with the same intent, while the page reloads right away.
                Snackbar.make(
                    binding.root,
                    webView.resources.getText(R.string.site_exception),
                    Snackbar.LENGTH_SHORT
                ).setAction(
                    webView.resources.getText(R.string.try_again)
                ) {
                    finish()
                    startActivity(intent)
                }.show()

                webView.post {
                    webView.reload()
                }
            }

            @JavascriptInterface
            @Throws(JSONException::class)
            fun userUpdated(user: String) {
                // Get darkMode status
                val json = JSONTokener(user).nextValue() as JSONObject
                // A missing or non-boolean flag becomes null and is treated as signed out, which
                // leaves the theme unchanged.
                val isAuthenticated = runCatching { json.getBoolean("isAuthenticated") }.getOrNull()

                if(isAuthenticated == true) {
                    // getString throws if darkMode is absent. For
                    // {"isAuthenticated":true,"darkMode":"true"}, isDarkTheme becomes true and the
                    // bars turn gray.
                    val darkMode = json.getString("darkMode")
                    isDarkTheme = darkMode.toDarkTheme()

                    webView.post { setTimestripeTheme() }
                }
            }
        }, Constants.ANDROID_JS)

        webView.webViewClient = object : WebViewClient() {
            // Called on a background thread for every resource request, which is why view work
            // below is posted.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {

                val url = request.toUrl()

                val response = super.shouldInterceptRequest(view, request)

                try {
                    // Auth pages pass through untouched; every other non-null response gets the
                    // version header.
                    return if (url.isAuth()) {
                        response
                    } else {
                        response.addHeader()
                    }
                } catch (e: UnknownHostException) {

                    // On an unknown host the current load is stopped and a restart is offered.
                    // Returning null leaves the request to the WebView's default handling.
                    webView.post {
                        webView.stopLoading()
                    }

                    Snackbar.make(
                        binding.root,
                        webView.resources.getText(R.string.site_exception),
                        Snackbar.LENGTH_SHORT
                    ).setAction(
                        webView.resources.getText(R.string.try_again)
                    ) {
                        finish()
                        startActivity(intent)
                    }.show()


                    return null
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Only one chooser callback may be pending. An older one is answered with null so
                // the earlier page request completes rather than waiting forever.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback

                // Builds the picker intent from the page's chooser parameters.
                val intent = fileChooserParams.createIntent()
                // Returning true commits to answering the callback later, from fileUploadResult.
                // If the launch throws, the callback is dropped and false tells the WebView no
                // chooser was shown.
                return try {
                    fileUploadResult.launch(intent)
                    true
                } catch (e: Exception) {
                    uploadMessage = null
                    false
                }
            }
        }
    }

    /**
     * Each display method leaves exactly one of the three views visible. Here the retry button
     * restarts the activity, which repeats the connectivity check.
     */
    private fun displayConnectionError() {
        binding.webView.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.errorConnectionView.visibility = View.VISIBLE
        binding.tryAgainBtn.setOnClickListener {
            finish()
            startActivity(intent)
        }
    }

    private fun displayLoading() {
        binding.webView.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
        binding.errorConnectionView.visibility = View.GONE
    }

    internal fun displayWebView() {
        binding.webView.visibility = View.VISIBLE
        binding.loadingView.visibility = View.GONE
        binding.errorConnectionView.visibility = View.GONE
    }

    internal fun setTimestripeTheme() {
        // An explicit user theme beats the system mode. Dark gives gray and dark gray bars; light
        // gives white and light gray.
        when (isDarkTheme) {
            true -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.gray);
                window.navigationBarColor =
                    ContextCompat.getColor(this, R.color.gray_dark)
            }
            false -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                window.navigationBarColor =
                    ContextCompat.getColor(this, R.color.gray_light)
            }
            // With no reported theme the system night mode decides; an undefined mode leaves the
            // current colours.
            null -> {
                when (resources?.configuration?.uiMode?.and(
                    Configuration.UI_MODE_NIGHT_MASK
                )) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                        window.navigationBarColor =
                            ContextCompat.getColor(this, R.color.gray_light)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        window.statusBarColor = ContextCompat.getColor(this, R.color.gray);
                        window.navigationBarColor =
                            ContextCompat.getColor(this, R.color.gray_dark)
                    }
                }
            }
        }
    }

    /**
     * Unlike setTimestripeTheme, both bars get one plain colour, white or black by system night
     * mode; other modes change nothing.
     */
    internal fun setDefaultTheme() {
        when (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.white)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.white)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.black);
                window.navigationBarColor = ContextCompat.getColor(this, R.color.black)
            }
        }
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

}
