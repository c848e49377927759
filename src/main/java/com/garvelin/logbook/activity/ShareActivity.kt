/*
 * Lets the user send a report as an emailed PDF, a fax or a PDF opened in another app, or open an
 * export web page for CSV. For a PDF, a button sets deliveryMethod and opens ShareOptionsActivity
 * for a result. onActivityResult copies the returned extras into the option fields and, only when
 * the error is NONE, calls uploadAndFetchPdf. That uploads local data and, once the upload
 * completes, runs GKFetchShareReport with those fields. pdfApiListener then sends the file to the
 * target chosen by deliveryMethod, so the button click and the options result must both come
 * before the fetch.
 */
package com.garvelin.logbook.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.servertasks.GKFetchShareReport
import com.garvelin.localpersistence.util.FileUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.LogbookShareOptionsFragment
import com.garvelin.logbook.fragment.LogbookShareOptionsFragment.ShareError
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.networking.ApiListener
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import java.io.File

class ShareActivity : LogbookBaseActivity() {
    /**
     * A new dialog is built for each upload; this stays null until the first upload starts.
     */
    private var syncProgress: ProgressDialog? = null
    /**
     * Cannot be cancelled, so the user waits for the download; pdfApiListener shows it in
     * onPreExecute and dismisses it on error or success.
     */
    private lateinit var pdfProgress: ProgressDialog

    /**
     * The report options down to timeFrame are overwritten from each successful options result and
     * read when the fetch is built; between results they keep their last values.
     */
    private var summary = false
    private var logbook = false
    private var overview = false
    private var dailyOverview = false
    private var overlay = false
    private var calendar = false
    private var insights = false
    private var devices = false
    private var comment: String? = null
    private var color = false
    private var timeFrame: DateUtil.TimeFrame? = null

    private lateinit var openButton: MaxWidthButton
    private lateinit var eFaxButton: MaxWidthButton
    private lateinit var emailPdfButton: MaxWidthButton
    private lateinit var emailCsvButton: MaxWidthButton

    private lateinit var errorUploadingDataToast: Toast

    private lateinit var noTwoWeekAlertBuilder: AlertDialog.Builder
    private lateinit var noMonthAlertBuilder: AlertDialog.Builder

    /**
     * Stays null until a PDF button is clicked; it chooses the options screen label and, in
     * onSuccess, where the file goes.
     */
    private var deliveryMethod: SendType? = null

    private var hasCgmData = false

    /**
     * CSV has no entry because its button only opens a web page.
     */
    private enum class SendType {EMAIL_PDF, FAX, OPEN_PDF}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_share)
        openButton = findViewById(R.id.openButton)
        eFaxButton = findViewById(R.id.eFaxButton)
        emailPdfButton = findViewById(R.id.emailPdfButton)
        emailCsvButton = findViewById(R.id.emailCsvButton)
        // Built here, before any fetch can start, because onPreExecute shows it without checking
        // whether it exists.
        pdfProgress = ProgressDialog(this, R.style.AppCompatAlertDialogStyle).apply {
            setMessage(getString(R.string.downloading_report))
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
        createToasts()
        setUpButtons()
        readAndApplySkin()
        setUpToolbarTitle(R.string.share, null, isRedesign)
    }

    private fun createToasts() {
        errorUploadingDataToast = Toast.makeText(this, R.string.error_uploading_data, Toast.LENGTH_SHORT)

        // Builders are stored rather than dialogs, and each show() call makes a new dialog with
        // the same settings.
        noTwoWeekAlertBuilder = AlertDialog.Builder(this)
                .setTitle(R.string.no_readings_title)
                .setMessage(R.string.no_readings_in_last_two_weeks)
                .setNeutralButton(R.string.alert_dialog_close, null)

        noMonthAlertBuilder = AlertDialog.Builder(this)
                .setTitle(R.string.no_readings_title)
                .setMessage(R.string.no_readings_in_last_month)
                .setNeutralButton(R.string.alert_dialog_close, null)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated only when the skin is a GarvelinSkin. Other skins get no items from
        // here.
        val garvelinSkin = skin as? GarvelinSkin
        if (garvelinSkin != null) {
            val menuId = garvelinSkin.menuId
            menuInflater.inflate(menuId, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every menu item is handed to onOptionsItemSelectedRedesign.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelectedRedesign(item)
    }

    private fun setUpButtons() {
        // Opens the export article URL in whatever app handles ACTION_VIEW; no upload or PDF is
        // involved.
        emailCsvButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.export_article_url)))
            startActivity(intent)
        }

        // Each PDF button stores its method before opening the options screen, so the later result
        // and onSuccess both see it.
        emailPdfButton.setOnClickListener {
            deliveryMethod = SendType.EMAIL_PDF
            startShareOptionsActivity()
        }

        eFaxButton.setOnClickListener {
            deliveryMethod = SendType.FAX
            startShareOptionsActivity()
        }

        openButton.setOnClickListener {
            deliveryMethod = SendType.OPEN_PDF
            startShareOptionsActivity()
        }
    }

    /**
     * Only the toolbar is styled by the skin.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Nothing changes unless data is present, the request code matches and the result is
        // RESULT_OK; otherwise the fields keep their earlier values.
        data?.let {
            if (requestCode == IntentConstants.REQUEST_SHARE_OPTIONS && resultCode == Activity.RESULT_OK) {
                val extras = data.extras
                extras?.let {
                    summary = extras.getBoolean("summary")
                    logbook = extras.getBoolean("logbook")
                    overview = extras.getBoolean("overview")
                    dailyOverview = extras.getBoolean("dailyOverview")
                    overlay = extras.getBoolean("overlay")
                    calendar = extras.getBoolean("calendar")
                    insights = extras.getBoolean("insights")
                    devices = extras.getBoolean("devices")
                    comment = extras.getString("comment")
                    color = extras.getBoolean("color")
                    // Both casts are to non-null types, so the options screen must always supply
                    // timeFrame and shareError.
                    timeFrame = extras.getSerializable("timeFrame") as DateUtil.TimeFrame
                    hasCgmData = extras.getBoolean("has_cgm_data")
                    val shareError = extras.getSerializable("shareError") as LogbookShareOptionsFragment.ShareError
                    // Only NONE leads to an upload and a fetch. For example, TWO_WEEK shows the
                    // no-readings alert and sends no request, and NO_WIFI does nothing here.
                    when (shareError) {
                        ShareError.TWO_WEEK -> noTwoWeekAlertBuilder.show()
                        ShareError.ONE_MONTH -> noMonthAlertBuilder.show()
                        // There is no stored builder for the fax limit, so this dialog is built
                        // each time.
                        ShareError.FAX_LIMIT -> AlertDialog.Builder(this@ShareActivity)
                            .setTitle(R.string.efax_limit_reached_title)
                            .setMessage(R.string.efax_limit_reached)
                            .setNeutralButton(R.string.alert_dialog_close, null).show()
                        ShareError.NONE -> uploadAndFetchPdf()
                        ShareError.NO_WIFI -> Unit
                    }

                }
            }
        }
    }

    private fun startShareOptionsActivity() {
        // The else branch covers a null deliveryMethod.
        val deliveryString: String = when (deliveryMethod) {
            SendType.EMAIL_PDF -> getString(R.string.to_email)
            SendType.FAX -> getString(R.string.efax)
            SendType.OPEN_PDF -> getString(R.string.open_in)
            else -> ""
        }

        val intent = Intent(this, ShareOptionsActivity::class.java)
        intent.putExtra("deliveryString", deliveryString)
        intent.putExtra("skin", skin)
        startActivityForResult(intent, IntentConstants.REQUEST_SHARE_OPTIONS)
    }

    /**
     * A null file does nothing.
     */
    private fun openPdfWithPdfReaderIntent(file: File?) {
        file?.let {
            // A FileProvider content URI with a read grant lets the viewer open the file. The
            // authority must match a provider the app declares, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, FileUtility.getAuthorityPackage(this), file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(uri, "application/pdf")
            }

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.no_pdf_apps_title)
                    .setMessage(R.string.no_pdf_apps)
                    .setNeutralButton(R.string.alert_dialog_close, null)
                    .show()
            }
        }
    }

    /**
     * One listener serves every fetch and reads the fields when each callback runs, not when the
     * fetch started.
     */
    private val pdfApiListener: ApiListener<File> = object : ApiListener<File?>() {
        // The download dialog stays up until onError or onSuccess dismisses it.
        override fun onPreExecute() {
            pdfProgress.show()
            val features = ArrayList<String>()
            if (summary) features.add(EventProperty.SUMMARY.toString())
            if (logbook) features.add(EventProperty.LOGBOOK.toString())
            if (overview) features.add(EventProperty.OVERVIEW.toString())
            if (dailyOverview) features.add(EventProperty.DAILY_OVERVIEW.toString())
            if (overlay) features.add(EventProperty.OVERLAY.toString())
            if (calendar) features.add(EventProperty.CALENDAR.toString())
            if (devices) features.add(EventProperty.DEVICES.toString())
            if (insights) features.add(EventProperty.INSIGHT_REPORTS.toString())
        }

        override fun onError(e: Throwable?) {
            // Fetch failures and the null delivery case from onSuccess both end here, and both
            // close the download dialog.
            Toast.makeText(this@ShareActivity, e?.localizedMessage, Toast.LENGTH_SHORT).show()
            pdfProgress.dismiss()
        }

        override fun onSuccess(filePdf: File?) {
            // A null deliveryMethod is treated as a failure, so the dialog is still dismissed
            // through onError.
            if (deliveryMethod == null) {
                onError(Exception(baseContext.resources.getString(R.string.error_creating_pdf)))
                return
            }
            pdfProgress.dismiss()
            // filePdf is passed on as received; openPdfWithPdfReaderIntent ignores null.
            when (deliveryMethod) {
                SendType.EMAIL_PDF -> FileUtility.sendPdfFileByEmail(this@ShareActivity, filePdf)
                SendType.FAX -> startActivity(Intent(this@ShareActivity, SendFaxActivity::class.java).apply {
                    // File is Serializable, so it travels as a Serializable extra under
                    // "extra.file".
                    putExtra("extra.file", filePdf)
                })
                SendType.OPEN_PDF -> openPdfWithPdfReaderIntent(filePdf)
                // Completes the when over a nullable type; the early return above means this
                // branch does not run.
                null -> {}
            }
        }
    }

    /**
     * Shows a determinate upload dialog, then uploads. The report request is sent only after the
     * upload reports completion.
     */
    private fun uploadAndFetchPdf() {
        // Closes any dialog from an earlier upload before the reference is replaced, so it does
        // not stay on screen unreferenced.
        syncProgress?.dismiss()
        syncProgress = ProgressDialog(this, R.style.AppCompatAlertDialogStyle).apply {
            setCancelable(false)
            setMessage(resources.getString(R.string.uploading))
            setProgressNumberFormat("")
            // onUpdate writes progress directly, so the value is treated as a percentage out of
            // 100.
            max = 100
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }
        syncProgress?.show()

        ServerSyncSession.cancelLastActiveSession()
        ServerSyncUtility.upload(applicationContext, object : ServerSyncSession.ServerSyncProgressListener {
            override fun onComplete() {
                // Uses the options from the last result. The arguments include many Booleans in a
                // row, so swapping two would still compile; the order must match the
                // GKFetchShareReport constructor.
                GKFetchShareReport(
                    this@ShareActivity,
                    timeFrame,
                    summary,
                    logbook,
                    overview,
                    comment,
                    devices,
                    dailyOverview,
                    overlay,
                    insights,
                    calendar,
                    color,
                    hasCgmData
                ).execute(pdfApiListener)
                // The upload dialog closes once the fetch starts, and pdfProgress covers the
                // download.
                syncProgress?.dismiss()
            }

            override fun onStart(objectClass: Class<*>) {}

            // On upload failure no report is fetched; the error is passed to
            // handleServerSyncIssues after the toast and dismissal.
            override fun onError(error: Throwable) {
                errorUploadingDataToast.show()
                syncProgress?.dismiss()
                LogbookServerSyncUtility.handleServerSyncIssues(this@ShareActivity, error)
            }

            override fun onUpdate(progress: Int, total: Int) {
                // total is ignored and ProgressBar clamps to 0..max. For example, progress 3 of
                // total 10 shows 3 percent, not 30.
                syncProgress?.progress = progress
            }
        })
    }
}
