// Stand-in for the com.cy.dialog.progress loading dialog, which no registry serves: a plain dialog
// with a spinner, with only the members the app calls.
package com.cy.dialog.progress

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class ProgressDialog(context: Context) : Dialog(context) {
    private val progressBar = ProgressBar(context)

    init {
        setContentView(progressBar)
        setCancelable(false)
    }

    fun color_iv(color: Int): ProgressDialog {
        progressBar.indeterminateTintList = ColorStateList.valueOf(color)
        return this
    }

    fun color_bg_progress(color: Int): ProgressDialog {
        window?.setBackgroundDrawable(ColorDrawable(color))
        return this
    }

    fun colors_progress(start: Int, end: Int): ProgressDialog {
        progressBar.progressTintList = ColorStateList.valueOf(end)
        return this
    }
}
