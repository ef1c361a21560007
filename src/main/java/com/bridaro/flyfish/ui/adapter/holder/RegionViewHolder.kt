/*
 * Binds one Region row, showing its name and code and reporting a tap on the row to the listener
 * the adapter supplied.
 */
package com.bridaro.flyfish.ui.adapter.holder

import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.databinding.ItemRegionBinding
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.ui.adapter.RegionAdapter

class RegionViewHolder(
    private val binding: ItemRegionBinding,
    private val listener: RegionAdapter.OnRegionListener
) :
    RecyclerView.ViewHolder(binding.root) {
    fun update(region: Region) {
        // The listener is set again on each bind, so a reused holder reports the region it
        // currently shows.
        binding.root.setOnClickListener {
            listener.onRegion(region)
        }
        binding.tvName.text = region.name
        binding.tvCode.text = region.code
    }
}
