/*
 * Robolectric tests that start MainActivity through launch() and drive it the way the WebView and
 * the page would. They call the JavaScript bridge, the WebView client and the chrome client, and
 * they press back and deliver activity results. They then check which views show, the last loaded
 * URL, the bar colours and the intents that were started. Each test launches its own activity, and
 * the main looper is idled after each step so that anything posted has run before asserting.
 */
package com.application.timestripe

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import com.application.timestripe.Extensions.addHeader
import com.application.timestripe.Extensions.isAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.loaded() = shadowOf(webView).lastLoadedUrl

    /** Calls the bridge as the page does, on a thread of its own, then lets what it posts run. */
    private fun MainActivity.page(method: String, vararg args: Any) {
        // The object registered on the WebView under Constants.ANDROID_JS, the same one the page
        // calls into.
        val bridge = shadowOf(webView).getJavascriptInterface(Constants.ANDROID_JS)
        // Finds the bridge method by name, taking the first match, and makes it accessible so the
        // reflective invoke passes Java access checks. The FutureTask keeps any exception for
        // get() to rethrow.
        val call = FutureTask { bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args) }
        Thread(call).start()
        // Blocks until the call ends, rethrowing its failure wrapped in ExecutionException so the
        // test fails.
        call.get()
        // Runs whatever the bridge posted to the main thread, so the assertions that follow see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Status and navigation colours as one pair, so a single assertEquals checks both.
     */
    private fun MainActivity.bars() = window.statusBarColor to window.navigationBarColor

    /**
     * Resolves two colour resources into the same pair shape as bars().
     */
    private fun MainActivity.colors(status: Int, navigation: Int) = getColor(status) to getColor(navigation)

    @Test
    fun startsLoadingTheWebAppWithANetwork() {
        val activity = launch().get()

        // Before the page reports didLoad, only the spinner shows.
        assertEquals(listOf("loadingView"), activity.shown())
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertEquals(Constants.WEB_AGENT, activity.webView.settings.userAgentString)
        assertEquals(Constants.URL, activity.loaded())
    }

    @Test
    fun showsTheConnectionErrorWithoutANetworkAndTriesAgain() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // A null active network makes the activity see no connection, so it shows the error view
        // and loads nothing.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = launch().get()

        assertEquals(listOf("errorConnectionView"), activity.shown())
        assertNull(activity.loaded())
        activity.binding.tryAgainBtn.performClick()
        assertTrue(activity.isFinishing)
        // The retry finishes the activity and starts its own intent again; filterEquals compares
        // action, data, type, class and categories but not extras.
        assertTrue(activity.intent.filterEquals(shadowOf(activity).nextStartedActivity))
    }

    @Test
    fun deepLinksOpenTheirAndroidPage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_DEFAULT + "goals/7"))
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo
        // The manifest must route the link to MainActivity as singleTask, so that a second link
        // reaches the same instance through newIntent.
        assertEquals(MainActivity::class.java.name to ActivityInfo.LAUNCH_SINGLE_TASK, target.name to target.launchMode)

        val controller = launch(link)
        // The path after Constants.URL_DEFAULT is appended to Constants.URL: "goals/7" loads
        // Constants.URL + "goals/7".
        assertEquals(Constants.URL + "goals/7", controller.get().loaded())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_DEFAULT + "habits")))
        assertEquals(Constants.URL + "habits", controller.get().loaded())

        // A link from another host loads Constants.URL instead of its own path.
        assertEquals(Constants.URL, launch(Intent(link).setData(Uri.parse("https://example.com/goals/7"))).get().loaded())
    }

    @Test
    fun userUpdatesSetTheBarColours() {
        val activity = launch().get()
        val dark = activity.colors(R.color.gray, R.color.gray_dark)
        val light = activity.colors(R.color.white, R.color.gray_light)

        activity.page("userUpdated", """{"isAuthenticated":true,"darkMode":"true"}""")
        assertEquals(dark, activity.bars())
        // An unauthenticated update leaves the colours where they were, still dark.
        activity.page("userUpdated", """{"isAuthenticated":false,"darkMode":"false"}""")
        assertEquals(dark, activity.bars())
        activity.page("userUpdated", """{"isAuthenticated":true,"darkMode":"false"}""")
        assertEquals(light, activity.bars())
        activity.page("userUpdated", """{"isAuthenticated":true,"darkMode":"true"}""")
        // "system" follows the device's mode, which is light in this test setup.
        activity.page("userUpdated", """{"isAuthenticated":true,"darkMode":"system"}""")
        assertEquals(light, activity.bars())
        activity.page("userUpdated", """{"isAuthenticated":true,"darkMode":"true"}""")
        // Logging out sets both bars to white, whatever the last dark mode was.
        activity.page("didLogout")
        assertEquals(activity.colors(R.color.white, R.color.white), activity.bars())
    }

    @Test
    fun pageEventsReachTheApp() {
        val activity = launch().get()

        activity.page("didLoad")
        assertEquals(listOf("webView"), activity.shown())

        activity.page("becameReady")
        assertTrue(activity.becameReady)

        activity.page("openUrl", "https://example.com/help")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/help"), opened.action to opened.data)
        // A file: URL starts no activity.
        activity.page("openUrl", "file:///sdcard/Download/notes.txt")
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.page("jsException", "boom", "app.js", 1, 2, "Error")
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        val action = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(activity.getString(R.string.site_exception), snackbar!!.text.toString())
        assertEquals(activity.getString(R.string.try_again), action!!.text.toString())
        // The WebView has reloaded once without the snackbar action being pressed.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun requestsGetTheVersionHeaderButSignInsPassUntouched() {
        assertTrue((Constants.URL + "today").isAuth())
        assertTrue("https://accounts.google.com/o/oauth2".isAuth())
        assertFalse(Constants.URL_DEFAULT.isAuth())

        val response = WebResourceResponse("text/html", "utf-8", 200, "OK", mutableMapOf(), null)
        // The version header is added to the response's header map; a null response gives null.
        assertEquals("1.0.2", response.addHeader()!!.responseHeaders[Constants.HEADER])
        assertNull((null as WebResourceResponse?).addHeader())

        val webView = launch().get().webView
        // Every method of this proxy returns the Uri, so the test works only while the client
        // reads nothing but getUrl from the request.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse("https://cdn.example.com/app.js")
        } as WebResourceRequest
        // A non-sign-in request is not intercepted, so the WebView fetches it itself.
        assertNull(shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request))
    }

    @Test
    fun backGoesBackInTheWebViewThenCloses() {
        val activity = launch().get()

        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        // With history present, back navigates the WebView once and the activity stays open.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadsThePickedFileToThePage() {
        val activity = launch().get()
        // parseResult on these params is served by ShadowFileChooserParams, which returns the
        // picked data Uri, or null on cancel.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val received = mutableListOf<Array<Uri>?>()
        fun ask() = assertTrue(shadowOf(activity.webView).webChromeClient
            .onShowFileChooser(activity.webView, { received += it }, params))
        fun answer(resultCode: Int, data: Intent?) = shadowOf(activity)
            .receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        val photo = Uri.parse("content://media/external/images/1")

        ask()
        // Asking again before any answer makes the first callback receive null, which is
        // received[0].
        ask()
        // Answers the chooser intent started last, which delivers the photo to the second
        // callback.
        answer(Activity.RESULT_OK, Intent().setData(photo))
        ask()
        answer(Activity.RESULT_CANCELED, null)

        assertNull(received[0])
        assertArrayEquals(arrayOf(photo), received[1])
        assertNull(received[2])
        // Each of the three asks is answered exactly once.
        assertEquals(3, received.size)
    }
}
