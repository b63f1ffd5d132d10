// Stand-in for the system WebView provider's FileChooserParams.parseResult, which Robolectric lacks:
// a Robolectric shadow, registered in src/test/resources/robolectric.properties for the tests and the start.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The files that the chooser returned: every item of its clip data, else its data; null when cancelled. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
