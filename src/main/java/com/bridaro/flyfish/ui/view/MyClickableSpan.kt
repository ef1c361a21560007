/*
 * A clickable span that draws its text in one fixed color with no underline; clicking it does
 * nothing unless a subclass overrides onClick.
 */
package com.bridaro.flyfish.ui.view

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

open class MyClickableSpan : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = -0x95805b
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {

    }
}
