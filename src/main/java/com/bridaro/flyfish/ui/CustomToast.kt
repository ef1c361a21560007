/*
 * Builds toasts that use the LayoutToastBinding view, centred on screen with the given duration,
 * instead of the platform's default look. Both overloads run the same steps and differ only in
 * whether the text comes as a CharSequence or a string resource id. The caller must call show() on
 * the returned Toast.
 */
package com.bridaro.flyfish.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import com.bridaro.flyfish.databinding.LayoutToastBinding

object CustomToast {

    fun makeText(context: Context?, text: CharSequence?, duration: Int): Toast {
        val toast = Toast(context)
        // The view is inflated with a null parent, so its root is not attached to anything and can
        // become the toast's view.
        val binding = LayoutToastBinding.inflate(LayoutInflater.from(context), null, false)
        binding.tvContent.text = text
        toast.view = binding.root
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = duration
        return toast
    }

    fun makeText(context: Context, resId: Int, duration: Int): Toast {
        val toast = Toast(context)
        val binding = LayoutToastBinding.inflate(LayoutInflater.from(context), null, false)
        binding.tvContent.text = context.resources.getText(resId)
        toast.view = binding.root
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = duration
        return toast
    }
}
