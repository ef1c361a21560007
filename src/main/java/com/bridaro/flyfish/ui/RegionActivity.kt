/*
 * Shows a list of regions from the injected business repository and lets the user pick one, which
 * goes back to the calling screen as an activity result. onCreate inflates the layout and tints
 * the status bar, then init wires the adapter, loads the list and sets up the back button.
 */
package com.bridaro.flyfish.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityRegionBinding
import com.bridaro.flyfish.entity.Region
import com.bridaro.flyfish.repository.IBusinessRepository
import com.bridaro.flyfish.ui.adapter.RegionAdapter
import com.bridaro.flyfish.util.StatusBarUtil
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class RegionActivity : Hilt_RegionActivity() {

    @Inject
    lateinit var businessRepository: IBusinessRepository
    private lateinit var binding: ActivityRegionBinding
    private lateinit var adapter: RegionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_region)
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()
    }

    private fun init() {
        // Picking a row puts the Region into the result intent under RegisterActivity.REGION, sets
        // result code 10 and closes the screen, so the caller reads the pick in its result
        // callback.
        adapter = RegionAdapter(object : RegionAdapter.OnRegionListener {
            override fun onRegion(region: Region) {
                val intent = Intent()
                intent.putExtra(RegisterActivity.REGION, region)
                setResult(10, intent)
                finish()
            }
        })
        binding.rvRegion.adapter = adapter
        val regions = businessRepository.getRegion()
        adapter.update(regions)

        // Back closes without calling setResult, so the caller gets no region.
        binding.ivBack.setOnClickListener {
            finish()
        }
    }
}
