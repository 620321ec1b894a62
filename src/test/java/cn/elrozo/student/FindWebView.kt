package cn.elrozo.student

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/** The first WebView in a view tree, such as the one a web screen's AndroidView holds. */
fun findWebView(view: View): WebView =
    view as? WebView ?: (view as ViewGroup).let { group ->
        (0 until group.childCount).firstNotNullOf { i -> runCatching { findWebView(group.getChildAt(i)) }.getOrNull() }
    }
