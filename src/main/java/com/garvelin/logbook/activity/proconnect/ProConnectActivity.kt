/*
 * Shows the user's care-team sites as a list, lets them add one, share a report, or remove one
 * after confirmation. The list always comes from the sites stored in AppPreferences: the inner
 * Adapter re-reads and filters them on every notifyDataSetChanged, which also decides whether the
 * top add button shows. onResume redraws from storage and then starts a server fetch whose success
 * triggers another redraw. Removing a site runs from the row's button through a confirmation
 * dialog into deleteProConnectCode, which checks the midsPlan read once in onCreate, calls the
 * delete task, and on success rewrites the stored list and fetches again.
 */
package com.garvelin.logbook.activity.proconnect

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat
import flow.FlowCoordinator
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.library.servertasks.proconnect.GKDeleteProConnectTask
import com.garvelin.library.servertasks.proconnect.GKGetProviderGroupSitesTask
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ProConnectUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ShareActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.StringUtility
import flavor.DeferredAction
import java.sql.SQLException
import app.preferences.AppPreferences

class ProConnectActivity : LogbookBaseActivity() {

    private lateinit var listView: ListView
    private lateinit var emptyView: CardView
    private lateinit var btnAdd: GarvelinButton
    /**
     * Built in onCreate before onResume runs, since onResume calls notifyDataSetChanged on it.
     */
    lateinit var adapter: Adapter
    /**
     * Read once in onCreate and not re-read on resume; the delete check and soft-delete compare
     * sites against this instance.
     */
    var midsPlan: GKTreatmentPlan? = null
    /**
     * Once set, notifyDataSetChanged keeps btnAdd hidden no matter how many sites are stored.
     */
    private var addButtonsHidden = false

    /**
     * Only the toolbar is handed back for skinning.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proconnect)

        listView = findViewById<ListView>(R.id.listView)
        emptyView = findViewById<CardView>(R.id.emptyView)
        btnAdd = findViewById<GarvelinButton>(R.id.bAddCareTeam)

        readAndApplySkin()
        setUpToolbarTitle(R.string.your_care_teams, isRedesign = isRedesign)

        // Constructing the adapter loads and filters the stored sites right away, so the list has
        // rows before any fetch.
        adapter = Adapter()
        listView.setAdapter(adapter)

        // The ListView shows emptyView whenever the adapter's count is zero, including when every
        // stored site was filtered out.
        listView.setEmptyView(emptyView)

        midsPlan = MidsManager.sharedInstance().getTreatmentPlan()

        setOnClickListeners()

        // The block hides both add buttons and sets addButtonsHidden, so later redraws cannot make
        // btnAdd visible again.
        DeferredAction.run {
            addButtonsHidden = true
            btnAdd.setVisibility(View.GONE)
            findViewById<Button>(R.id.bEmptyAddCareTeam)?.visibility = View.GONE
        }
    }

    private fun setOnClickListeners() {
        // Both add buttons start the same FlowCoordinator flow from this activity.
        btnAdd.setOnClickListener { FlowCoordinator.proceed(this) }
        findViewById<Button>(R.id.bEmptyAddCareTeam)?.setOnClickListener { FlowCoordinator.proceed(this) }
        findViewById<Button>(R.id.bShareReport)?.setOnClickListener {
            val shareIntent = Intent(this, ShareActivity::class.java)
            // The current skin is passed along to ShareActivity.
            shareIntent.putExtra("skin", skin)
            startActivity(shareIntent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> onBackPressed()
        }
        // Returns false for every item, the handled home item included.
        return false
    }

    private fun learnMoreClick() {
        showLearnMore(null)
    }

    /**
     * With a null listener, Continue only closes the dialog, like Cancel.
     */
    private fun showLearnMore(listener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this).setTitle(R.string.proconnect_code)
                .setMessage(R.string.learn_more_message)
                .setPositiveButton(R.string.continue_text, listener)
                .setNegativeButton(R.string.cancel, null).show()
    }

    override fun onResume() {
        super.onResume()
        // Redraws from stored sites first, so the screen is current before the network fetch
        // returns.
        adapter.notifyDataSetChanged()
        getProviderGroupSites()
    }


    /**
     * The fetched list is not read here: onSuccess redraws from AppPreferences, and onError leaves
     * the list as stored.
     */
    override fun getProviderGroupSites() {
        GKGetProviderGroupSitesTask(this)
                .execute(object : ApiListener<List<ProviderGroupSite>?>() {
                    override fun onPreExecute() {

                    }

                    override fun onError(throwable: Throwable?) {

                    }

                    override fun onSuccess(providerGroupSites: List<ProviderGroupSite>?) {
                        adapter.notifyDataSetChanged()
                    }
                })
    }

    inner class Adapter : BaseAdapter() {
        /**
         * Stored sites minus the one carrying the Novo code; replaced on every loadItems.
         */
        private var items: List<ProviderGroupSite> = emptyList()
        private val layoutInflater: LayoutInflater

        init {
            layoutInflater = LayoutInflater.from(activity)
            loadItems()
        }

        /**
         * For example, three stored sites of which one has the Novo auth code leave two rows.
         */
        private fun filterNovoProConnect() {
            items = items.filter {
                it.authCode != ProConnectUtility.getNovoProConnectCode()
            }.toList()
        }
        private fun loadItems() {
            items = AppPreferences.getProviderGroupSites(activity)
            filterNovoProConnect()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(pos: Int): ProviderGroupSite {
            return items[pos]
        }

        /**
         * Ids are positions, so they change when a site before a row is removed.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycled rows carry their ViewHolder in the tag; new rows are inflated and get one
         * stored there.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var convertView = view
            var viewHolder: ViewHolder? = null
            if (convertView != null) {
                viewHolder = convertView.tag as ViewHolder
            } else {
                convertView = layoutInflater.inflate(R.layout.list_item_proconnect, parent, false)
                viewHolder = ViewHolder(convertView)
                convertView!!.tag = viewHolder
            }

            val item = getItem(position)

            // Long site names are shortened to fit the row
            if (item.name!!.length > 23) {
                viewHolder!!.lblSite.text = item.name!!.substring(0, 20) + "..."
            } else {
                viewHolder!!.lblSite.text = item.name
            }

            // Passed into the removal message as the site's name.
            val providerName = if (item.name != null) item.name else ""

            // The listener is set again on every bind, so a recycled row always acts on the item
            // at its current position.
            viewHolder.bRemoveCareTeam.setOnClickListener(View.OnClickListener {
                val user = AppPreferences.getGKUser(this@ProConnectActivity)
                val countryOfResidence = user.countryOfResidence
                var message: CharSequence
                // Users residing in Norway get an additional notice shown in bold
                if (countryOfResidence != null && countryOfResidence == "nor") {
                    // The two texts are joined with a blank line through HTML breaks, parsed, then
                    // turned back into a plain string before the Norway part is made bold.
                    val messageText = String.format("%s<br/><br/>%s", getString(R.string.remove_care_team_explanation, providerName), getString(R.string.remove_proconnect_message_norway))
                    val spannableText = HtmlCompat.fromHtml(messageText, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    message = StringUtility.makeSectionOfTextBold(spannableText.toString(), getString(R.string.remove_proconnect_message_norway))
                } else {
                    message = getString(R.string.remove_care_team_explanation, providerName)
                }
                AlertDialog.Builder(activity).setTitle(R.string.remove_care_team)
                        .setMessage(message)
                        .setPositiveButton(R.string.remove, DialogInterface.OnClickListener { dialog, which ->
                            val progressDialog = ProgressDialog(activity)
                            progressDialog.isIndeterminate = true
                            progressDialog.setMessage(getString(R.string.deleting))
                            progressDialog.setCancelable(false)
                            progressDialog.setCanceledOnTouchOutside(false)
                            deleteProConnectCode(item, progressDialog)
                        }).setNegativeButton(R.string.cancel, null).show()
            })

            return convertView
        }

        private fun deleteProConnectCode(deletedSite: ProviderGroupSite, progressDialog: ProgressDialog) {
            // A care team linked to an active treatment plan cannot be removed
            if (deletedSite.name == midsPlan?.providerGroupSite
                    && midsPlan?.status?.hasEnded() == false) {
                AlertDialog.Builder(activity).setTitle(R.string.mids)
                        .setMessage(R.string.unable_to_delete_proconnect)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false).show()
            } else {
               // The server deletion is keyed by the site's auth code, not its name.
               GKDeleteProConnectTask(this@ProConnectActivity, deletedSite.authCode)
                       .execute(object: ApiListener<String?>() {
                           override fun onPreExecute() {
                               if (!progressDialog.isShowing) {
                                   progressDialog.show()
                               }
                           }

                           override fun onError(throwable: Throwable?) {
                               // The dialog is closed before the error alert so the two don't
                               // stack.
                               progressDialog.dismiss()
                               AlertDialog.Builder(activity).setTitle(R.string.error)
                                       .setMessage(R.string.unable_to_delete_proconnect).setPositiveButton(R.string.ok, null).show()
                           }

                           override fun onSuccess(errorMessage: String?) {
                                // Reached only when the linked plan has ended or the site isn't
                                // linked; an ended plan for this site is marked soft-deleted and
                                // saved.
                                if (midsPlan != null && deletedSite.name == midsPlan?.providerGroupSite) {
                                    try {
                                        // A SQLException is only printed; refreshList still runs,
                                        // so the site leaves the list even if the plan update
                                        // failed.
                                        val databaseHelper = DatabaseHelper.getHelper(baseContext)
                                        midsPlan?.softDeleted = true
                                        databaseHelper.createOrUpdate(baseContext, midsPlan)
                                        MidsManager.sharedInstance().update()
                                    } catch (e: SQLException) {
                                        e.printStackTrace()
                                    }
                                }
                               refreshList()
                           }

                           // Runs on success. It dismisses the progress dialog, drops the site
                           // from the stored list and writes it back, then fetches again and
                           // redraws.
                           fun refreshList() {
                               progressDialog.dismiss()
                               val providerGroupSites = AppPreferences.getProviderGroupSites(activity)
                               // Removal matches by ProviderGroupSite equality; if nothing
                               // matches, the list is written back unchanged.
                               providerGroupSites.remove(deletedSite)
                               AppPreferences.setProviderGroupSites(activity, providerGroupSites)
                               getProviderGroupSites()
                               // Reloads from the list just written, so the row vanishes before
                               // the new fetch completes.
                               notifyDataSetChanged()
                           }

                       }, *arrayOfNulls<Void>(0))
            }
        }

        /**
         * Every redraw re-reads storage first, so callers need no separate reload.
         */
        override fun notifyDataSetChanged() {
            loadItems()
            // When the list is empty, btnAdd is hidden and the empty view appears instead.
            btnAdd.setVisibility(if (addButtonsHidden || items.isEmpty()) View.GONE else View.VISIBLE)
            super.notifyDataSetChanged()
        }

        /**
         * Caches the row's child views so getView doesn't look them up again on each bind.
         */
        inner class ViewHolder(view: View) {
            var relItem: androidx.constraintlayout.widget.ConstraintLayout
            var bRemoveCareTeam: androidx.appcompat.widget.AppCompatImageButton
            var lblSite: GarvelinTextView

            init {
                relItem = view.findViewById<View>(R.id.relItem) as androidx.constraintlayout.widget.ConstraintLayout
                bRemoveCareTeam = view.findViewById<View>(R.id.bRemoveCareTeam) as androidx.appcompat.widget.AppCompatImageButton
                lblSite = view.findViewById<View>(R.id.lblSite) as GarvelinTextView
            }
        }
    }
}
