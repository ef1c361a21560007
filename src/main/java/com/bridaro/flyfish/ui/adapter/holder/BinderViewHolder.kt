/*
 * Base for view holders that inflate their layout from a resource id into the parent without
 * attaching it. Subclasses implement the two-argument bind; the one-argument form forwards with an
 * empty Bundle.
 */
package com.bridaro.flyfish.ui.adapter.holder

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

abstract class BinderViewHolder<T>(resId: Int, parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(resId, parent, false)
    ) {
    /**
     * Binds the given UI Model to this ViewHolder
     */
    fun bind(data: T) {
        // Bundle.EMPTY is a shared empty instance, so implementations should only read from
        // addition.
        val bundle = Bundle.EMPTY
        bind(data, bundle)
    }

    abstract fun bind(data: T, addition: Bundle)

    /**
     * Unchecked cast: the caller's type argument decides the view type, and a wrong one fails
     * where the result is used.
     */
    protected fun <T : View> findViewById(id: Int) = itemView.findViewById<View>(id) as T
    protected fun getContext(): Context = itemView.context
    protected fun getString(@StringRes stringResId: Int) =
        getContext().getString(stringResId)

    fun getString(stringResId: Int, vararg args: Any): String =
        getContext().getString(stringResId, *args)
}
