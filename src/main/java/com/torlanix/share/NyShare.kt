/*
 * Shares a titled URL through the system's share chooser (a plain-text send).
 */
package com.torlanix.share

import android.content.Context
import android.content.Intent

/**
 * Instances come only from Builder. A title or url that is never set stays an empty string.
 */
class NyShare private constructor(
    private val title: String,
    private val url: String,
) {
    fun share(context: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        // The title is used twice: as the subject extra and as the chooser's heading. The url
        // alone is the shared text.
        context.startActivity(Intent.createChooser(send, title))
    }

    class Builder {
        private var title = ""
        private var url = ""

        fun title(title: String) = apply { this.title = title }

        fun url(url: String) = apply { this.url = url }

        fun build() = NyShare(title, url)
    }
}
