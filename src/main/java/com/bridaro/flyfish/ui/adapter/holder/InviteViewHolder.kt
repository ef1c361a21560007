/*
 * Holds one invite row's binding and writes the InviteInfo user field into its user text view.
 */
package com.bridaro.flyfish.ui.adapter.holder

import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.databinding.ItemInviteBinding
import com.bridaro.flyfish.entity.InviteInfo

class InviteViewHolder(
    private val binding: ItemInviteBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun update(info: InviteInfo) {
        binding.user.text = info.user
    }
}
