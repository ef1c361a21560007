/*
 * Hosts two pages, StatusFragment and UserFragment, in a ViewPager with a custom tab bar. Tab
 * clicks move the pager without animation, and every page change calls setSelectTab to recolour
 * the icons and labels, so the bar and the pager stay in step whichever side starts the change.
 * The launching intent and any later intent from onNewIntent are both checked for the
 * "ACTION_LOGOUT" action, which is then rebroadcast locally. Back press sends the user to the home
 * screen instead of finishing the activity.
 */
package com.bridaro.flyfish.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bridaro.flyfish.R
import com.bridaro.flyfish.databinding.ActivityMainBinding
import com.bridaro.flyfish.util.StatusBarUtil
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * This is a fixed page order: index 0 is the status page and 1 is the user page, matching the
     * tab click handlers and setSelectTab.
     */
    private lateinit var fragments: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.lifecycleOwner = this
        StatusBarUtil.setColorNoTranslucent(this, resources.getColor(R.color.bg))
        init()

        // This runs on first creation too, so an "ACTION_LOGOUT" intent that starts the activity
        // is also relayed.
        handleIntent()
    }

    private fun init() {
        fragments = listOf(StatusFragment(), UserFragment())
        // The tabs are set directly because the page listener is not attached yet, and the pager
        // opens on page 0.
        setSelectTab(0)
        binding.viewpager.adapter = object : FragmentStatePagerAdapter(
            supportFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        binding.viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                setSelectTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        binding.tabStatus.setOnClickListener { binding.viewpager.setCurrentItem(0, false) }
        binding.tabUser.setOnClickListener { binding.viewpager.setCurrentItem(1, false) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so handleIntent reads the new intent rather than
        // the one that first launched the activity.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        intent?.let {
            if (TextUtils.equals(it.action, "ACTION_LOGOUT")) {
                // Only the action is relayed; extras from the incoming intent are not copied into
                // the broadcast.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION_LOGOUT"))
            }
        }
    }

    private fun setSelectTab(position: Int) {
        // Any position other than 0 highlights the user tab.
        if (position == 0) {
            binding.tabStatusIc.setImageResource(R.drawable.tab_status_h)
            binding.tabStatusText.setTextColor(resources.getColor(R.color.colorAccent))
            binding.tabUserIc.setImageResource(R.drawable.tab_user_n)
            binding.tabUserText.setTextColor(resources.getColor(R.color.white))
        } else {
            binding.tabStatusIc.setImageResource(R.drawable.tab_status_n)
            binding.tabStatusText.setTextColor(resources.getColor(R.color.white))
            binding.tabUserIc.setImageResource(R.drawable.tab_user_h)
            binding.tabUserText.setTextColor(resources.getColor(R.color.colorAccent))
        }
    }

    /**
     * super is not called, so the activity is not finished; starting the home intent moves the app
     * to the background instead.
     */
    override fun onBackPressed() {
        val home = Intent(Intent.ACTION_MAIN)

        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

}
