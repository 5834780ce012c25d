// Stands in for Anko's alert dialogs on androidx fragments (org.jetbrains.anko.support.v4), which
// no registry serves.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert

fun Fragment.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    requireActivity().alert(message, title, init)

fun Fragment.alert(message: String, title: String? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    AlertBuilder(requireActivity(), message, title).apply { init?.invoke(this) }
