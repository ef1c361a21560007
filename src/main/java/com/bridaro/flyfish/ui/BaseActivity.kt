/*
 * Gives activities a shared loading dialog and error toast. showLoading builds one ProgressDialog
 * the first time it is asked to show, keeps it in loadingDialog, and then shows or dismisses that
 * same dialog. onError shows the throwable's message in a CustomToast and dismisses the dialog.
 */
package com.bridaro.flyfish.ui

import android.app.Dialog
import android.graphics.Color
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cy.dialog.progress.ProgressDialog
import com.bridaro.flyfish.R

open class BaseActivity: AppCompatActivity() {

    private var loadingDialog: Dialog? = null

    open fun showLoading(isShow: Boolean) {
        // The dialog is built only on the first true call, and later calls reuse it.
        if (isShow && loadingDialog == null) {
            val dialog = ProgressDialog(this)
            dialog.color_iv(Color.WHITE)
                .color_bg_progress(Color.WHITE)
                .colors_progress(
                    resources.getColor(R.color.blue),
                    resources.getColor(R.color.blue)
                )
                .show()
            loadingDialog = dialog
        }
        // This shows the kept dialog again after an earlier dismiss.
        if (isShow && loadingDialog?.isShowing == false) {
            loadingDialog?.show()
        }
        if (!isShow) {
            loadingDialog?.dismiss()
        }
    }

    open fun onError(throwable: Throwable?) {
        // A null throwable returns early and leaves any showing dialog in place.
        throwable ?: return
        if (!TextUtils.isEmpty(throwable.message)) {
            CustomToast.makeText(this, throwable.message, Toast.LENGTH_LONG).show()
        }
        loadingDialog?.dismiss()
    }
}
