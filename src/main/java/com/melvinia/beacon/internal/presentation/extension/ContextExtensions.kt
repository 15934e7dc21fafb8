package com.melvinia.beacon.internal.presentation.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The Activity that this context is or wraps, or null when it has none. */
internal fun Context.requireActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.requireActivity()
    else -> null
}
