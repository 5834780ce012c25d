// Stands in for Anko's alert dialogs (org.jetbrains.anko), which no registry serves.
package org.jetbrains.anko

import android.content.Context

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    AlertBuilder(this, getString(message), title?.let { getString(it) }).apply { init?.invoke(this) }
