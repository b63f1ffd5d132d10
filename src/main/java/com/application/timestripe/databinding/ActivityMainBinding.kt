/*
 * Wraps the activity_main layout so callers reach its root FrameLayout and four child views as
 * typed fields, built once through inflate.
 */
package com.application.timestripe.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.application.timestripe.R

/** The view binding that Android's build generates from res/layout/activity_main.xml, written by hand. */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val webView: WebView,
    val loadingView: ProgressBar,
    val errorConnectionView: LinearLayout,
    val tryAgainBtn: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent the root gets no parent layout params, and the cast throws
            // ClassCastException unless the layout's root is a FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            // Each !! throws NullPointerException when the layout lacks that id, so a renamed view
            // fails here at inflation.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.webView)!!,
                root.findViewById(R.id.loadingView)!!,
                root.findViewById(R.id.errorConnectionView)!!,
                root.findViewById(R.id.tryAgainBtn)!!
            )
        }
    }
}
