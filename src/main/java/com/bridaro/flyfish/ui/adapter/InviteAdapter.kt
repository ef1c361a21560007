/*
 * Shows InviteInfo rows in a RecyclerView. update copies the given list into the adapter's own
 * list, and each bound row hands its item to InviteViewHolder to display.
 */
package com.bridaro.flyfish.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.databinding.ItemInviteBinding
import com.bridaro.flyfish.entity.InviteInfo
import com.bridaro.flyfish.ui.adapter.holder.InviteViewHolder

class InviteAdapter : RecyclerView.Adapter<InviteViewHolder>() {
    private var data = arrayListOf<InviteInfo>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteViewHolder {
        val binding =
            ItemInviteBinding
                .inflate(LayoutInflater.from(parent.context), parent, false)
        return InviteViewHolder(binding)
    }

    override fun onBindViewHolder(holder: InviteViewHolder, position: Int) {
        holder.update(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Clears first, so a null or empty argument leaves the list empty. The whole list is then
     * redrawn, because no per-item change is reported.
     */
    fun update(data: List<InviteInfo>?) {
        this.data.clear()
        data?.let { this.data.addAll(it) }
        notifyDataSetChanged()
    }


}
