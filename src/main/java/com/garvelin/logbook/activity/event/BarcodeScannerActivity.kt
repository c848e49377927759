/*
 * Reads a barcode from the camera, or one typed into a numeric field, and hands it to the view
 * model for a lookup. Camera results reach handleScanResult through one shared handler and are
 * checked for a supported format before handleUpc runs with upcListener. A found food opens the
 * confirm screen with request code 6, and that screen's result is passed back before this one
 * closes. Failures show one of two dialogs that are built once, reused, and restart the camera
 * when dismissed. The camera starts in onResume, stops in onPause, and also stops while the manual
 * field has focus.
 */
package com.garvelin.logbook.activity.event

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AlertDialog

import com.garvelin.data.gkmodels.GKFood
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.BarcodeScannerActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.google.zxing.Result

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.koin.androidx.viewmodel.ext.android.viewModel

class BarcodeScannerActivity : LogbookBaseActivity() {
    val viewModel: BarcodeScannerActivityViewModel by viewModel()

    private var resultDialog: AlertDialog? = null
    private var barcodeErrorDialog: AlertDialog? = null

    private lateinit var scannerView: me.dm7.barcodescanner.zxing.ZXingScannerView
    private lateinit var barcodeManualEditText: EditTextWithTitleField
    /**
     * One handler instance is shared by onResume, resetCamera and the unsupported-format dialog,
     * so every resumed preview reports back to handleScanResult.
     */
    private val scanResultHandler = ZXingScannerView.ResultHandler { result -> handleScanResult(result) }

    /**
     * Starts the camera and re-attaches the handler so the next barcode is reported. Both error
     * dialogs call this on OK or cancel.
     */
    private fun resetCamera() {
        scannerView.startCamera()
        scannerView.resumeCameraPreview(scanResultHandler)
    }

    private fun handleScanResult(result: Result) {
        // Set before the lookup so the view model can tell camera scans from manual entry, which
        // sets it to false.
        viewModel.wasCameraUsed = true
        val format = result.barcodeFormat

        if (viewModel.isBarcodeSupported(format)) {
            viewModel.handleUpc(result.text!!, upcListener, this.intent)
        } else {
            showUnsupportedBarcodeError()
        }
    }

    /**
     * Only onError switches to the UI thread here. onSuccess and onUnsupportedCode run on whatever
     * thread the view model calls them from.
     */
    private val upcListener = object : BarcodeScannerActivityViewModel.SearchUpcListener {
        override fun onSuccess(food: GKFood) {
            val intent = Intent(this@BarcodeScannerActivity, ConfirmFoodActivity::class.java).apply {
                putExtra("food", food)
                putExtra("upcSearch", true)
            }

            // Request code 6 is the value onActivityResult checks before forwarding the confirm
            // screen's result.
            startActivityForResult(intent, 6)
        }

        override fun onError() {
            runOnUiThread { showItemNotFoundError() }
        }

        override fun onUnsupportedCode() {
            showUnsupportedBarcodeError()
        }
    }

    private fun showItemNotFoundError() {
        viewModel.logScannerResultEvent("not_found", this.intent)

        // No dialog is shown once the activity is closing, though the event is still logged.
        if (!isFinishing) {
            val dialog = resultDialog

            // The dialog is built on first use and kept, so later errors re-show the same
            // instance.
            if (dialog == null) {
                resultDialog = AlertDialog
                    .Builder(this)
                    .setTitle(R.string.item_not_found)
                    .setMessage(R.string.you_found_product_not_in_database)
                    .setPositiveButton(R.string.ok) { _, _ -> resetCamera() }
                    .setOnCancelListener { _ -> resetCamera() }
                    .show()
            } else {
                dialog.show()
            }
        }
    }

    /**
     * Unlike the not-found dialog, this one has no isFinishing check, and its event is logged
     * after the dialog is shown.
     */
    private fun showUnsupportedBarcodeError() {
        val dialog = barcodeErrorDialog

        if (dialog == null) {
            barcodeErrorDialog = AlertDialog
                .Builder(this)
                .setTitle(R.string.invalid_barcode_format)
                .setMessage(getString(R.string.provided_barcode_unsupported_format))
                .setPositiveButton(R.string.ok) { _, _ ->
                    scannerView.startCamera()
                    scannerView.resumeCameraPreview(scanResultHandler)
                }
                .setOnCancelListener { _ -> resetCamera() }
                .show()
        } else {
            dialog.show()
        }

        viewModel.logScannerResultEvent("invalid_format", this.intent)
    }

    override fun getSkinnableChildren(): List<Any> = listOf(findViewById<View>(R.id.toolbar))

    override fun appCameToForeground() {

    }

    override fun appWentToBackground() {

    }

    /**
     * Only a result from request 6 that carries data is forwarded with its own result code. A null
     * intent or any other code just closes the screen, so the caller sees no result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null || requestCode != 6) {
            finish()
        } else {
            setResult(resultCode, data)
            finish()
        }
    }
    override fun onBackPressed() {
        // The first back press only clears the field's focus, which through the focus listener
        // restarts the camera and laser. A second press leaves the screen.
        if (barcodeManualEditText.hasFocus()) {
            barcodeManualEditText.clearFocus()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.barcode_scanner)

        barcodeManualEditText = findViewById(R.id.barcodeManualEditText)
        scannerView = findViewById(R.id.scannerView)

        setUpToolbarTitle(R.string.scan_barcode_title, isRedesign = isRedesign)
        readAndApplySkin()

        scannerView.setAutoFocus(true)
        scannerView.setAspectTolerance(.5f)

        barcodeManualEditText.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setImeOptions(EditorInfo.IME_ACTION_SEARCH)
            // A lookup runs only on the search action with non-empty text, and returning true
            // consumes the event. Other actions return false and get default handling.
            setOnEditorActionListener { _, actionId, _ ->
                val barcodeManualEntry = barcodeManualEditText.text.toString()
                if (actionId == EditorInfo.IME_ACTION_SEARCH && barcodeManualEntry.isNotEmpty()) {
                    viewModel.wasCameraUsed = false
                    viewModel.handleUpc(barcodeManualEntry, this@BarcodeScannerActivity.upcListener, this@BarcodeScannerActivity.intent)
                    return@setOnEditorActionListener true
                }
                false
            }
            setFocusChangeListener { hasFocus ->
                if (hasFocus) {
                    scannerView.stopCamera()
                    scannerView.setLaserEnabled(false)
                } else {
                    scannerView.startCamera()
                    scannerView.setLaserEnabled(true)
                }
            }
        }

        // Goes back as soon as the registered listener reports false
        KeyboardVisibilityEvent.setEventListener(this) { isEnabled ->
            if (!isEnabled) {
                // onBackPressed checks focus first, so hiding the keyboard while the field is
                // focused only clears focus and resumes scanning instead of closing the screen.
                onBackPressed()
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.finish()
        }

        // Returns false even after handling the home button.
        return false
    }

    override fun onPause() {
        super.onPause()
        AppStateUtil.sharedInstance().onPause(this)
        // The camera is released here, and onResume starts it again.
        scannerView.stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        AppStateUtil.sharedInstance().onResume(this)
        // The handler is attached before the camera starts, so results from the new preview reach
        // handleScanResult.
        scannerView.setResultHandler(scanResultHandler)
        scannerView.startCamera()
    }

    override fun onStart() {
        super.onStart()
        // Camera permission is checked on every start, and the outcome comes back through
        // onRequestPermissionsResult to PermissionsUtil.
        PermissionsUtil.checkCameraPermission(this)
    }
}
