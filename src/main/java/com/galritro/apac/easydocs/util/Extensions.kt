/*
 * Adds a View extension that either shows the view or hides it and removes it from layout.
 */
package com.galritro.apac.easydocs.util

import android.view.View

fun View.resolveVisibility(showView: Boolean) {
    this.visibility = if (showView) View.VISIBLE else View.GONE
}
