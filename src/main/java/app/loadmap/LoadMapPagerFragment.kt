/*
 * Hosts two tabs, saved maps and map history, in a ViewPager2 with swiping turned off, so pages
 * change only by selecting a tab. TabLayoutMediator labels each tab through configureTab, and
 * TabPagerAdapter creates the page fragment for each position.
 */
package app.loadmap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.binding.LoadMapPagerBinding
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tesla.android.vacuum.goog.R

class LoadMapPagerFragment : Fragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = LoadMapPagerBinding.inflate(inflater, container, false)
        tabLayout = binding.activityHistoryTab
        viewPager = binding.loadMapViewPager
        viewPager.isUserInputEnabled = false
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.adapter = TabPagerAdapter()

        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, pos -> configureTab(tab, pos) }.attach()
        return binding.root
    }

    private fun configureTab(tab: TabLayout.Tab, pos: Int) {
        // Positions other than 0 and 1 would keep an empty label, but the adapter reports exactly
        // two pages.
        when (pos) {
            0 -> tab.setText(resources.getString(R.string.fragment_load_map_text_saved_map))
            1 -> tab.setText(resources.getString(R.string.fragment_load_map_text_map_history))
        }
    }

    /**
     * Tied to this fragment's lifecycle, so the pages are child fragments of the pager fragment.
     */
    inner class TabPagerAdapter : FragmentStateAdapter(this@LoadMapPagerFragment) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Any position beyond 1 falls back to the saved-maps page.
            return when (position) {
                0 -> SavedMapsFragment()
                1 -> SweepHistoryFragment()
                else -> SavedMapsFragment()
            }
        }
    }
}
