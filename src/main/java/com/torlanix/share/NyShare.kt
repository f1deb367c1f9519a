/*
 * Shares a titled URL through the system's share chooser (a plain-text send).
 */
package com.torlanix.share

import android.app.Activity
import android.content.Context
import android.content.Intent

class NyShare private constructor(
    private val title: String,
    private val url: String,
) {
    fun share(context: Context) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        val chooser = Intent.createChooser(send, title)
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    class Builder {
        private var title = ""
        private var url = ""

        fun title(title: String) = apply { this.title = title }

        fun url(url: String) = apply { this.url = url }

        fun build() = NyShare(title, url)
    }
}
