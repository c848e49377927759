/*
 * Lists the provider codes stored in app preferences and lets the user add or delete them through
 * a chain of dialogs and server tasks. Adding goes from addCode, through an optional explanation
 * dialog and a date-of-birth prompt in enterDob, to code entry in enterCode, which submits the
 * code with GKProConnectTask. Deleting starts from a tap on a list row and runs
 * GKDeleteProConnectTask through deleteProConnectCode. After each server result the stored list is
 * read again into the inner Adapter, and notifyDataSetChanged always reloads it from preferences
 * first. The current MIDS plan is read once in onCreate and decides whether a matching site may be
 * deleted.
 */
package com.garvelin.logbook.activity.proconnect

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.library.servertasks.proconnect.GKDeleteProConnectTask
import com.garvelin.library.servertasks.proconnect.GKGetProviderGroupSitesTask
import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.ProConnectUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import com.garvelin.util.StringUtility

import app.preferences.AppPreferences

import flavor.DeferredAction

import java.sql.SQLException

class ProConnectLegacyActivity : LogbookBaseActivity() {
    /**
     * Created in onCreate before onResume runs, because getProviderGroupSites and the task
     * callbacks call notifyDataSetChanged on it and would fail on an uninitialised lateinit.
     */
    lateinit var adapter: Adapter
    private lateinit var btnCancel: Button
    private lateinit var btnDelete: Button
    private lateinit var btnLearnMore: Button
    private lateinit var btnAdd: Button
    private lateinit var listView: ListView
    private var isNovo = false
    /**
     * Captured once in onCreate. A plan that changes while this screen is open is not seen until
     * the activity is created again.
     */
    var midsPlan: GKTreatmentPlan? = null

    /**
     * With no listed codes, the user first sees the learn-more text and only its Continue button
     * moves on to enterDob. With one or more codes, the flow goes straight to enterDob.
     */
    private fun addCode() {
        if (adapter.count == 0) {
            showLearnMore({ dialogInterface: DialogInterface, i: Int -> enterDob() })
        } else {
            enterDob()
        }
    }

    /**
     * A site that matches the current MIDS plan's site cannot be deleted while that plan's status
     * has not ended. Having no plan, or a plan with a null status, does not block the delete. The
     * caller builds the progress dialog, and refreshList or onError dismisses it.
     */
    private fun deleteProConnectCode(providerGroupSite: ProviderGroupSite, dialog: ProgressDialog) {
        // The plan check only applies when the site name equals the plan's site name. With a null
        // plan the right side is null, so a site whose name is non-null skips the check entirely.
        if (providerGroupSite.name == midsPlan?.providerGroupSite) {
            if (midsPlan != null && midsPlan?.status != null && !midsPlan?.status!!.hasEnded()) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.mids)
                    .setMessage(R.string.unable_to_delete_proconnect)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .show()
                return
            }
        }
        // The server call is keyed by the site's auth code, not by its name.
        val deleteProConnectTask = GKDeleteProConnectTask(this, providerGroupSite.authCode)
        deleteProConnectTask.execute(object : ApiListener<String?>() {
            override fun onError(th: Throwable?) {
                dialog.dismiss()
                AlertDialog.Builder(activity).setTitle(R.string.error)
                    .setMessage(R.string.unable_to_delete_proconnect)
                    .setPositiveButton(R.string.ok, null).show()
            }

            override fun onPreExecute() {
                // The dialog may already be showing from an earlier step, so it is shown only when
                // needed and not stacked.
                if (!dialog.isShowing()) {
                    dialog.show()
                }
            }

            // This runs on success. The site is removed from the stored list and the list is
            // re-read.
            fun refreshList() {
                dialog.dismiss()
                val providerGroupSites = AppPreferences.getProviderGroupSites(activity)
                // Removes the entry that equals providerGroupSite from the stored list before
                // writing the list back. getProviderGroupSites then runs its task, and
                // notifyDataSetChanged reloads the adapter from preferences at once.
                providerGroupSites.remove(providerGroupSite)
                AppPreferences.setProviderGroupSites(activity, providerGroupSites)
                getProviderGroupSites()
                adapter.notifyDataSetChanged()
            }

            // The returned name is not used. The deleted site is compared with the captured
            // midsPlan, and only a match soft-deletes that plan.
            override fun onSuccess(deletedProviderGroupSiteName: String?) {
                if (midsPlan != null) {
                    if (providerGroupSite.name == midsPlan?.providerGroupSite) {
                        try {
                            val databaseHelper = DatabaseHelper.getHelper(baseContext)
                            if (midsPlan != null) {
                                // The plan is marked soft-deleted and saved through
                                // createOrUpdate, and then MidsManager is asked to update. A
                                // SQLException is only printed, and refreshList still runs
                                // afterwards.
                                midsPlan?.softDeleted = true
                            }
                            databaseHelper.createOrUpdate(
                                baseContext,
                                midsPlan
                            )
                            MidsManager.sharedInstance().update()
                        } catch (e: SQLException) {
                            e.printStackTrace()
                        }
                    }
                }
                refreshList()
            }
        }, *arrayOfNulls<Void?>(0))
    }

    /**
     * Builds a single-line text field in a FrameLayout so it can have side margins inside the
     * dialog. Checks run in order: empty input, then network availability, then duplicates, then
     * the server submit.
     */
    private fun enterCode() {
        val editText = EditText(this)
        editText.setSingleLine()
        val frameLayout = FrameLayout(this)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // 16 density-independent units are turned into pixels with the system display density. For
        // example, a density of 2.0 gives 32 px on each side.
        layoutParams.leftMargin = (16.0f * Resources.getSystem().displayMetrics.density).toInt()
        layoutParams.rightMargin = (16.0f * Resources.getSystem().displayMetrics.density).toInt()
        editText.layoutParams = layoutParams
        frameLayout.addView(editText)
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_proconnect_code)
            .setMessage(R.string.please_enter_providers_code)
            .setView(frameLayout)
            .setPositiveButton(R.string.submit) { dialog, which ->
                val code = editText.text.toString()
                if (code.length == 0) {
                    // An empty submission shows a notice, and its OK button calls enterCode again,
                    // so a fresh blank entry dialog opens.
                    AlertDialog.Builder(activity)
                        .setMessage(R.string.please_enter_code_empty)
                        .setNeutralButton(
                            R.string.ok
                        ) { dialog, which -> enterCode() }.create().show()
                    return@setPositiveButton
                } else if (!NetworkUtil.isNetworkAvailable(activity)) {
                    AlertDialog.Builder(activity).setTitle(R.string.error)
                        .setMessage(R.string.unable_to_proconnect_no_internet)
                        .setNeutralButton(R.string.ok, null).show()
                    return@setPositiveButton
                }
                // A code that is already connected is not submitted again
                val providerGroupSites =
                    ArrayList<ProviderGroupSite>(AppPreferences.getProviderGroupSites(activity))
                val it: MutableIterator<ProviderGroupSite> = providerGroupSites.iterator()
                while (it.hasNext()) {
                    if (it.next().authCode == code) {
                        // A duplicate code ends the handler without any message. The entry dialog
                        // still closes because it is the positive button.
                        return@setPositiveButton
                    }
                }
                val progressDialog = ProgressDialog(activity)
                progressDialog.setMessage(getString(R.string.proconnecting))
                progressDialog.setCancelable(false)
                progressDialog.setCanceledOnTouchOutside(false)
                // The progress dialog is built here but only shown from onPreExecute. Every
                // onError path and the success path dismiss it.
                val gKProConnectTask = GKProConnectTask(activity, code)
                gKProConnectTask.execute(object : ApiListener<ProConnectResponse?>() {
                    override fun onError(th: Throwable?) {
                        progressDialog.dismiss()
                        // Only conflict and invalid-code errors get an explanatory dialog. Any
                        // other Throwable only dismisses the progress dialog.
                        if (th is GKProConnectTask.ConflictException) {
                            AlertDialog.Builder(activity).setTitle(R.string.error)
                                .setMessage(R.string.you_cannot_proconnect_site)
                                .setPositiveButton(R.string.ok, null).show()
                        } else if (th is GKProConnectTask.InvalidCodeException) {
                            AlertDialog.Builder(activity).setTitle(R.string.error)
                                .setMessage(R.string.this_pronnect_code_not_valid)
                                .setPositiveButton(R.string.ok, null).show()
                        }
                    }

                    override fun onPreExecute() {
                        progressDialog.show()
                    }

                    override fun onSuccess(proConnectResponse: ProConnectResponse?) {
                        val providerGroupSites = AppPreferences.getProviderGroupSites(activity)
                        // The response's site is appended to the stored list as it is, even when
                        // the response or its site is null.
                        providerGroupSites.add(
                            proConnectResponse?.providerGroupSite
                        )
                        AppPreferences.setProviderGroupSites(activity, providerGroupSites)
                        if (proConnectResponse != null) {
                            val providerGroupSite = proConnectResponse.providerGroupSite
                            if (providerGroupSite != null) {
                                // Hypo awareness is only ever turned on here. A site without
                                // hypoEnabled leaves the existing preference unchanged.
                                if (providerGroupSite.hypoEnabled) {
                                    AppPreferences.setHypoAwarePreference(activity, true)
                                }
                            }
                        }
                        getProviderGroupSites()
                        // Refreshing the list, closing the progress dialog and showing the success
                        // dialog are all posted to the UI thread. An absent site name shows as an
                        // empty string in the message.
                        runOnUiThread(Runnable {
                            adapter.notifyDataSetChanged()
                            progressDialog.dismiss()
                            showSuccessDialog(
                                proConnectResponse?.providerGroupSite
                                    ?.name ?: ""
                            )
                        })
                    }
                }, *arrayOfNulls<Void?>(0))
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Asks for the date of birth only when the stored user has none, then continues to enterCode
     * either way. Cancelling the prompt ends the add flow.
     */
    private fun enterDob() {
        val user = AppPreferences.getGKUser(this)
        if (user.dateOfBirthGMT == null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.enter_your_dob)
                .setMessage(R.string.proconnect_dob)
                .setPositiveButton(R.string.continue_text) { dialog, which ->
                    DatePickerDialog(
                        activity,
                        R.style.GarvelinDatePickerDialogCustom,
                        { datePicker, year, month, dayOfMonth ->
                            user.dateOfBirthGMT =
                                DateUtil.makeDateGMT(
                                    year,
                                    month,
                                    dayOfMonth,
                                    0,
                                    0
                                )
                            // The chosen date is saved and synced before code entry opens, so the
                            // date exists when the code is submitted.
                            AppPreferences.setGKUserAndServerSync(activity, user)
                            enterCode()
                        },
                        1970,
                        0,
                        1
                    )
                        .show()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            enterCode()
        }
    }

    /**
     * Passing null means Continue only closes the dialog, unlike the call in addCode, which chains
     * on to enterDob.
     */
    private fun learnMoreClick() {
        showLearnMore(null)
    }

    private fun setOnClickListeners() {
        btnAdd.setOnClickListener(View.OnClickListener { addCode() })
        btnLearnMore.setOnClickListener(View.OnClickListener { learnMoreClick() })
    }

    private fun showLearnMore(onClickListener: DialogInterface.OnClickListener?) {
        AlertDialog.Builder(this).setTitle(R.string.proconnect_code).setMessage(R.string.learn_more_message)
            .setPositiveButton(R.string.continue_text, onClickListener)
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun showSuccessDialog(name: String) {
        // Inserts the site name into the success text's format placeholder.
        val format =
            String.format(getString(R.string.proconnect_success_message), *arrayOf<Any>(name))
        AlertDialog.Builder(this).setTitle(R.string.proconnect_success)
            .setMessage(format).setPositiveButton(R.string.ok, null).show()
    }

    /**
     * The sites the task returns are not used directly. onSuccess only calls notifyDataSetChanged,
     * which reloads the adapter from preferences. Errors are ignored, so the list keeps its last
     * loaded contents.
     */
    protected override fun getProviderGroupSites() {
        GKGetProviderGroupSitesTask(this).execute(object :
                ApiListener<List<ProviderGroupSite?>?>() {
                override fun onSuccess(providerGroupSites: List<ProviderGroupSite?>?) {
                    adapter.notifyDataSetChanged()
                }

                override fun onError(th: Throwable?) {}

                override fun onPreExecute() {
                }
            }, *arrayOfNulls<Void?>(0))
    }

    override fun getSkinnableChildren(): List<View> {
        // Only the toolbar takes part in skinning.
        return listOf(findViewById<View>(R.id.toolbar))
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Views are looked up before the skin is applied and before the adapter is attached,
        // because both steps use them.
        setContentView(R.layout.activity_proconnect_legacy)
        btnCancel = findViewById(R.id.btnCancel)
        btnDelete = findViewById(R.id.btnDelete)
        btnLearnMore = findViewById(R.id.btnLearnMore)
        btnAdd = findViewById(R.id.btnAdd)
        listView = findViewById(R.id.listView)
        readAndApplySkin()
        setUpToolbarTitle(R.string.proconnect_code, isRedesign = isRedesign)
        // Constructing the adapter loads the stored sites immediately through its init block.
        adapter = Adapter()
        listView.setAdapter(adapter)
        btnLearnMore.setText(HtmlCompat.fromHtml(getString(R.string.learn_more), HtmlCompat.FROM_HTML_MODE_LEGACY))
        midsPlan = MidsManager.sharedInstance().getTreatmentPlan()
        setOnClickListeners()
        // The block given to DeferredAction hides all four buttons. When or whether it runs is
        // decided by DeferredAction.
        DeferredAction.execute {
            btnCancel.setVisibility(View.GONE)
            btnDelete.setVisibility(View.GONE)
            btnAdd.setVisibility(View.GONE)
            btnLearnMore.setVisibility(View.GONE)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The home arrow is treated as a back press. False is returned in every case, including
        // after handling home.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed()
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the list is refreshed after leaving and coming
        // back.
        getProviderGroupSites()
    }

    /**
     * Holds a filtered copy of the stored sites. The copy is rebuilt at construction and on every
     * notifyDataSetChanged, so rows always match preferences at the last refresh.
     */
    inner class Adapter : BaseAdapter() {
        private val layoutInflater = LayoutInflater.from(activity)
        private var items = emptyList<ProviderGroupSite>()

        init {
            loadItems()
        }

        /**
         * Drops every entry whose auth code equals ProConnectUtility's Novo code, so that site
         * never appears as a row and never counts toward getCount.
         */
        private fun filterNovoProConnect() {
            val arrayList: ArrayList<ProviderGroupSite> = ArrayList<ProviderGroupSite>()
            for (providerGroupSite in items) {
                if (providerGroupSite.authCode != ProConnectUtility.getNovoProConnectCode()) {
                    arrayList.add(providerGroupSite)
                }
            }
            // The result is an empty list when there are no stored sites or when every site is
            // filtered out. An empty result sends addCode down the learn-more path.
            items = arrayList.toList()
        }

        private fun loadItems() {
            items = AppPreferences.getProviderGroupSites(activity)
            filterNovoProConnect()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(i: Int): ProviderGroupSite {
            return items.get(i)
        }

        override fun getItemId(i: Int): Long {
            // Row ids are simply positions, so an id does not stay with a site after a reload
            // reorders the list.
            return i.toLong()
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var view = view
            val viewHolder: ViewHolder
            // A recycled row already carries its holder as a tag, and only new rows are inflated
            // and tagged.
            if (view != null) {
                viewHolder = view.getTag() as ViewHolder
            } else {
                view = layoutInflater.inflate(R.layout.list_item_proconnect_legacy, viewGroup, false)
                viewHolder = ViewHolder(view)
                view.setTag(viewHolder)
            }
            val providerGroupSite = getItem(i)
            // Long site names are cut down to fit the row
            if (providerGroupSite.name.length > 23) {
                val shortName = StringBuilder()
                shortName.append(providerGroupSite.name.substring(0, 20))
                shortName.append("...")
                viewHolder.lblSite.setText(shortName.toString())
            } else {
                viewHolder.lblSite.setText(providerGroupSite.name)
            }
            viewHolder.lblCode.setText(providerGroupSite.authCode)
            val name = providerGroupSite.name ?: ""
            // The listener is set again on every bind, so a recycled row always acts on the site
            // at its current position.
            viewHolder.relItem.setOnClickListener(View.OnClickListener {
                val countryOfResidence = AppPreferences.getGKUser(activity).countryOfResidence
                var message: CharSequence?
                if (countryOfResidence == null || countryOfResidence != "nor") {
                    message =
                        getString(R.string.delete_proconnect_message, name)
                } else {
                    // The two messages are joined with HTML line breaks. HtmlCompat then turns
                    // them into plain text, and the Norway paragraph is made bold within that
                    // text.
                    val htmlMessage = String.format(
                        "%s<br/><br/>%s",
                        getString(R.string.delete_proconnect_message, name),
                        getString(R.string.remove_proconnect_message_norway)
                    )
                        .toString()
                    message = StringUtility.makeSectionOfTextBold(
                        HtmlCompat.fromHtml(htmlMessage, HtmlCompat.FROM_HTML_MODE_LEGACY).toString(),
                        getString(R.string.remove_proconnect_message_norway)
                    )
                }
                AlertDialog.Builder(activity).setTitle(R.string.delete_proconnect_code)
                    .setMessage(message)
                    .setPositiveButton(R.string.continue_text) { dialog, which ->
                        val progressDialog = ProgressDialog(activity)
                        progressDialog.setIndeterminate(true)
                        progressDialog.setMessage(getString(R.string.deleting))
                        progressDialog.setCancelable(false)
                        progressDialog.setCanceledOnTouchOutside(false)
                        deleteProConnectCode(providerGroupSite, progressDialog)
                    }.setNegativeButton(R.string.cancel, null).show()
            })
            return view
        }

        /**
         * Reloading before calling super makes the ListView read the new items when it redraws.
         */
        override fun notifyDataSetChanged() {
            loadItems()
            super.notifyDataSetChanged()
        }

        /**
         * Caches the three row views so a recycled row does not look them up again.
         */
        inner class ViewHolder(view: View) {
            var lblCode: GarvelinTextView
            var lblSite: GarvelinTextView
            var relItem: RelativeLayout

            init {
                relItem = view.findViewById(R.id.relItem)
                lblSite = view.findViewById(R.id.lblSite)
                lblCode = view.findViewById(R.id.lblCode)
            }
        }
    }
}
