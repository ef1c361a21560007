/*
 * Single-button notice dialog built on the dialog_notice layout. The view is inflated once in the
 * constructor, init fills the title and content on that view, and setListener stores the callback
 * that the confirm button runs. Confirm always dismisses first and then calls the listener, so the
 * listener can open another screen; with no listener set, confirm just closes the dialog. init and
 * setListener return the dialog, so calls chain.
 */
package com.bridaro.flyfish.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import com.bridaro.flyfish.R

class NoticeDialog(context: Context) : Dialog(context) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_notice, null)
    private var listener: (() -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(view)
        // Transparent window, so only the layout's rounded background shows.
        window?.setBackgroundDrawable(ColorDrawable(0))
        view.findViewById<View>(R.id.tv_confirm)?.setOnClickListener {
            dismiss()
            listener?.invoke()
        }
    }

    /**
     * A null or empty title hides the title row.
     */
    fun init(title: String?, content: String?): NoticeDialog {
        view.findViewById<TextView>(R.id.tv_title)?.run {
            text = title
            visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.tv_content)?.text = content
        return this
    }

    fun setListener(listener: () -> Unit): NoticeDialog {
        this.listener = listener
        return this
    }
}
