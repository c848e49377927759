/*
 * Shows the share options screen, titled with the "deliveryString" extra, and decides whether its
 * fragment is told Carelink is available for print. When the stored user is Carelink-linked, a
 * polling process runs first, and the fragment is added from its success or error callback.
 * Otherwise the fragment is added at once with the flag false. The flag is put into the activity's
 * own intent extras bundle, which then becomes the fragment's arguments.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import app.preferences.AppPreferences
import com.garvelin.library.servertasks.PollingGetCarelinkProcess
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.LogbookShareOptionsFragment
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign

class ShareOptionsActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.share_options_activity)
        readAndApplySkin()

        // A missing extras bundle or key gives an empty title text rather than null.
        val deliveryString = intent?.extras?.getString("deliveryString") ?: ""
        setUpToolbarTitle(0, deliveryString, this.isRedesign, false)

        val gkUser = AppPreferences.getGKUser(this)
        // carelinkLinked is compared with true, so a null value counts as not linked.
        if (gkUser != null && gkUser.carelinkLinked == true) {
            pollForCarelink()
        } else {
            goToShareOptionsFragment(false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return false
    }

    private fun pollForCarelink() {
        // When linked, the fragment is added after polling succeeds; onError logs and adds it without
        // Carelink for print.
        PollingGetCarelinkProcess(this, object : ApiListener<String?>() {
            override fun onPreExecute() {
            }

            override fun onSuccess(result: String?) {
                goToShareOptionsFragment(true)
            }

            override fun onError(error: Throwable?) {
                logger.e(error?.localizedMessage)
                goToShareOptionsFragment(false)
            }
        }, PollingGetCarelinkProcess.PollingType.PRINT).startPolling()
    }

    private fun goToShareOptionsFragment(carelinkForPrint: Boolean) {
        // If instantiation returns null, nothing is committed and the content area stays empty.
        val fragment = instantiateFragment(this, LogbookShareOptionsFragment::class.java)

        if (fragment != null) {
            val bundle = intent.extras
            // When the intent has no extras, the bundle is null, so the fragment gets null
            // arguments and no Carelink flag.
            bundle?.putBoolean("bundle_carelink_for_print", carelinkForPrint)
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit()
        }
    }
}
