/*
 * Shows Region rows and gives the one OnRegionListener to every holder it creates, so a tap on any
 * row reports that row's Region. update replaces the adapter's own copy of the data and redraws
 * the whole list.
 */
package com.bridaro.flyfish.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bridaro.flyfish.databinding.ItemRegionBinding
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.ui.adapter.holder.RegionViewHolder

class RegionAdapter(private val onRegionListener: OnRegionListener) :
    RecyclerView.Adapter<RegionViewHolder>() {
    interface OnRegionListener {
        fun onRegion(region: Region)
    }

    private var data = arrayListOf<Region>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val binding =
            ItemRegionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RegionViewHolder(binding, onRegionListener)
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        holder.update(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * A null argument leaves the list empty after the clear, and every row is then redrawn.
     */
    fun update(data: List<Region>?) {
        this.data.clear()
        data?.let { this.data.addAll(it) }
        notifyDataSetChanged()
    }
}
