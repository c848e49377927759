/*
 * Hosts the profile screen: a tab strip above a container whose content is swapped for the child
 * fragment of the selected tab. In blinded mode only the personal and settings tabs are added;
 * otherwise a devices tab sits between them, so a tab position maps to different fragments in each
 * mode. The child fragment manager ties these children to this fragment, and the personal fragment
 * is shown first.
 */
package com.garvelin.logbook.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.utilities.CroUtil
import com.garvelin.logbook.R
import com.google.android.material.tabs.TabLayout

class ProfileFragment : GarvelinBaseFragment() {
    /**
     * Kept so that onActivityCreated can find the tab layout after onCreateView has returned.
     */
    private var rootView: View? = null
    private var currentFragmentManager: FragmentManager? = null
    private lateinit var personalFragment: PersonalFragment
    private lateinit var devicesFragment: DevicesFragment
    private lateinit var settingsFragment: SettingsFragment

    /**
     * replace removes whatever child is in profile_content. No back-stack entry is added, so tab
     * switches cannot be undone with Back. The commit runs asynchronously.
     */
    private fun setFragment(fragment: Fragment) {
        val fragmentTransaction = currentFragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.profile_content, fragment)
        fragmentTransaction?.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // New child instances are made each time this runs, and the tab listeners below capture
        // these fresh instances.
        currentFragmentManager = childFragmentManager
        personalFragment = PersonalFragment()
        devicesFragment = DevicesFragment()
        settingsFragment = SettingsFragment()

        // Two-tab layout: position 1 is settings here but devices in the else branch.
        if (CroUtil.isBlindedMode(requireContext())) {
            val tabLayoutCro = rootView!!.findViewById<TabLayout>(R.id.sliding_tabs)
            tabLayoutCro.addTab(tabLayoutCro.newTab().setText(R.string.personal))
            tabLayoutCro.addTab(tabLayoutCro.newTab().setText(R.string.settings))
            tabLayoutCro.tabGravity = TabLayout.GRAVITY_FILL
            tabLayoutCro.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Positions outside the listed cases are ignored; reselecting a tab does not
                    // reload its fragment.
                    when (tab.position) {
                        0 -> setFragment(personalFragment)
                        1 -> setFragment(settingsFragment)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // Nothing here.
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Nothing here.
                }
            })
        } else {
            val tabLayout = rootView!!.findViewById<TabLayout>(R.id.sliding_tabs)
            tabLayout.addTab(tabLayout.newTab().setText(R.string.personal))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.devices))
            tabLayout.addTab(tabLayout.newTab().setText(R.string.settings))
            tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    when (tab.position) {
                        0 -> setFragment(personalFragment)
                        1 -> setFragment(devicesFragment)
                        2 -> setFragment(settingsFragment)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // Nothing here.
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Nothing here.
                }
            })
        }

        // The listener is registered after the tabs are added, so selecting the first tab does not
        // call it; this call puts the initial content in place.
        setFragment(personalFragment)
    }
}
