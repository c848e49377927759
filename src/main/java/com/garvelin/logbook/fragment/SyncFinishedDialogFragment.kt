/*
 * Shows the summary dialog after a device sync: how many readings arrived, how many hypo events
 * were counted over two weeks, and what happened to the meter clock. newInstance packs every value
 * into the arguments bundle, and onCreate unpacks it into fields. onCreateView reads those fields
 * to choose between a short layout for one sync type and a fuller one whose sections are shown or
 * hidden by count, time status and device type. Buttons dismiss the dialog, open the hypo tab in
 * MainActivity, or open a meter-time tutorial link. onDetach clears the base Fragment's child
 * fragment manager field by reflection.
 */
package com.garvelin.logbook.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.MeterTimeIncorrectView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import java.lang.reflect.Field
import java.util.Date
import kotlin.math.abs

class SyncFinishedDialogFragment(): DialogFragment() {
    /**
     * These fields are filled only from arguments in onCreate, so they come back unchanged after
     * recreation.
     */
    private var numReadings: Int = 0
    private var numHyposTwoWeeks: Int = 0
    private var alertUserMeterTime: SyncMeterTimeStatus? = null
    private var syncFinishedType: SyncFinishedType? = null
    private var oldTime: Date? = null
    private var newTime: Date? = null
    private var syncDeviceType: SyncDeviceType? = null

    enum class SyncFinishedType {
        METER_SYNC_FINISHED, CGM_SYNC_FINISHED, PUMP_SYNC_FINISHED, CARELINK_SYNC_FINISHED
    }

    companion object {
        @JvmStatic
        fun newInstance(numReadings: Int,
                        numHyposTwoWeeks: Int,
                        syncMeterTimeStatus: SyncMeterTimeStatus?,
                        syncType: SyncFinishedType,
                        oldTime: Date?,
                        newTime: Date?,
                        syncDeviceType: SyncDeviceType?): SyncFinishedDialogFragment {
            val dialog = SyncFinishedDialogFragment()
            val args = Bundle()
            args.putInt("num_readings", numReadings)
            args.putInt("num_hypos", numHyposTwoWeeks)
            // A null status, old time, new time or device type is stored as null and read back as
            // null through the as? casts in onCreate.
            args.putSerializable("alert_user_meter_time", syncMeterTimeStatus)
            // The type is stored by name and rebuilt with valueOf in onCreate. syncType is
            // non-null, so that read succeeds for instances built here.
            args.putString("sync_finished_type", syncType.name)
            args.putSerializable("old_time", oldTime)
            args.putSerializable("new_time", newTime)
            args.putSerializable("sync_device_type", syncDeviceType)
            dialog.arguments = args
            return dialog
        }
    }

    enum class SyncMeterTimeStatus {
        OK, AUTOSET_SUCCESS, AUTOSET_FAIL, FIX_TUT_LINK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            numReadings = it.getInt("num_readings")
            numHyposTwoWeeks = it.getInt("num_hypos")
            alertUserMeterTime = it.getSerializable("alert_user_meter_time") as? SyncMeterTimeStatus
            // If arguments is null, this whole block is skipped and syncFinishedType stays null,
            // which selects the full layout. If arguments exist without this key, the !! throws.
            syncFinishedType = SyncFinishedType.valueOf(it.getString("sync_finished_type")!!)
            oldTime = it.getSerializable("old_time") as? Date
            newTime = it.getSerializable("new_time") as? Date
            syncDeviceType = it.getSerializable("sync_device_type") as? SyncDeviceType
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)

        // This type gets a layout with a single OK button, so none of the counts or times below
        // are used.
        if (syncFinishedType == SyncFinishedType.CARELINK_SYNC_FINISHED) {
            val view = inflater.inflate(R.layout.fragment_carelink_finished_dialog, container, false)
            val okText: GarvelinTextView = view.findViewById(R.id.textview_ok)
            okText.setOnClickListener {
                dismiss()
            }
            return view
        } else {
            val view = inflater.inflate(R.layout.fragment_sync_finished_dialog, container, false)

            val hypoContainer: ViewGroup = view.findViewById(R.id.hypo_container)
            // Zero hides the hypo section, and exactly 1 picks the singular string. For example, 3
            // shows "3" with the plural string.
            if (numHyposTwoWeeks == 0) {
                hypoContainer.visibility = View.GONE
            } else {
                hypoContainer.visibility = View.VISIBLE
                val numHypoEvents: GarvelinTextView = view.findViewById(R.id.num_hypo_events)
                numHypoEvents.text = "$numHyposTwoWeeks"
                val newHypoEvents: GarvelinTextView = view.findViewById(R.id.new_hypo_events)
                val text = if (numHyposTwoWeeks == 1) R.string.new_hypo_event else R.string.new_hypo_events
                newHypoEvents.setText(text)
            }

            val timeoffText: GarvelinTextView = view.findViewById(R.id.timeoff_text)
            val timeoffContainer: MeterTimeIncorrectView = view.findViewById(R.id.timeoff_container)
            val autosetContainer: LinearLayout = view.findViewById(R.id.autoset_container)
            val timeFixedOldText: GarvelinTextView = view.findViewById(R.id.time_fixed_old_text)
            val timeFixedNewText: GarvelinTextView = view.findViewById(R.id.time_fixed_new_text)
            // FIX_TUT_LINK shows the time-off section with its layout text, and AUTOSET_FAIL shows
            // it with the failure text. AUTOSET_SUCCESS shows the autoset section only when the
            // correction exceeds ten minutes. OK or null leave both sections as inflated.
            if (alertUserMeterTime == SyncMeterTimeStatus.FIX_TUT_LINK) {
                timeoffContainer.visibility = View.VISIBLE
            } else if (alertUserMeterTime == SyncMeterTimeStatus.AUTOSET_FAIL) {
                timeoffContainer.visibility = View.VISIBLE
                timeoffText.setText(R.string.auto_meter_time_fail)
            } else if (alertUserMeterTime == SyncMeterTimeStatus.AUTOSET_SUCCESS) {
                if (oldTime != null && newTime != null) {
                    val diffInSeconds: Int = DateUtil.getDifferenceInSeconds(oldTime!!, newTime!!)
                    // abs ignores the direction the clock moved. A difference of -900 s becomes
                    // 900, which is above 600 and shows the section, while 300 s does not.
                    if (abs(diffInSeconds) > 10 * 60) {
                        autosetContainer.visibility = View.VISIBLE
                    }
                }
            }
            // The old and new labels are filled whenever the dates exist, whether or not the
            // autoset section is visible.
            val oldLabel: String = requireActivity().resources.getString(R.string.auto_time_old)
            val newLabel: String = requireActivity().resources.getString(R.string.auto_time_new)
            if (oldTime != null) {
                timeFixedOldText.text = oldLabel + LocalizedDateUtil.formatDateWithShortMonthYearAndTime(context, oldTime!!)
            }
            if (newTime != null) {
                timeFixedNewText.text = newLabel + LocalizedDateUtil.formatDateWithShortMonthYearAndTime(context, newTime!!)
            }

            val downloadedReadings: GarvelinTextView = view.findViewById(R.id.downloaded_readings)
            // The reading count is hidden for this receiver type and for pump syncs. Its text is
            // still set below but stays unseen in those cases.
            if (syncDeviceType == SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER) {
                downloadedReadings.visibility = View.GONE
            }

            downloadedReadings.text = numReadings.toString()

            if (syncFinishedType == SyncFinishedType.PUMP_SYNC_FINISHED) {
                downloadedReadings.visibility = View.GONE
            }
            val meterSyncNumber: GarvelinTextView = view.findViewById(R.id.meter_sync_number)
            // The singular form is chosen only when numReadings is exactly 1, so zero readings
            // uses the plural. Pump syncs use the same string either way, and meter or null types
            // fall to the generic reading strings.
            meterSyncNumber.setText(
                    if(numReadings == 1){
                        when(syncFinishedType) {
                            SyncFinishedType.CGM_SYNC_FINISHED -> R.string.new_cgm_reading_synced
                            SyncFinishedType.PUMP_SYNC_FINISHED -> R.string.pump_data_synced
                            else -> R.string.new_reading_synced
                        }
                    }else{
                        when(syncFinishedType) {
                            SyncFinishedType.CGM_SYNC_FINISHED -> R.string.new_cgm_readings_synced
                            SyncFinishedType.PUMP_SYNC_FINISHED -> R.string.pump_data_synced
                            else -> R.string.new_readings_synced
                        }
                    }
            )

            var exitDialog: ImageView = view.findViewById(R.id.exit_dialog) as ImageView
            exitDialog.setOnClickListener {
                dismiss()
            }

            view.findViewById<GarvelinTextView>(R.id.see).setOnClickListener {
                // With as on a nullable type, a null activity just skips the tab switch, while a
                // host of another class throws ClassCastException.
                val activity = activity as MainActivity?
                activity?.goToFragment(MainActivity.Tab.HYPO)
                dismiss()
            }

            timeoffContainer.setFixOnClickListener {
                // The tutorial URI depends on the device type. If no app can view it, an error
                // alert is shown on the activity context. The dialog is dismissed in both cases.
                val link = SyncDeviceType.getMeterTimeTutorial(dialog!!.context, syncDeviceType)
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = link
                    }
                    startActivity(intent)
                } catch (anfe: ActivityNotFoundException) {
                    AlertDialog.Builder(requireContext())
                            .setTitle(R.string.error)
                            .setMessage(R.string.could_not_open_link)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                }
                dismiss()
            }
            return view
        }
    }

    /**
     * After the base detach, the mChildFragmentManager field declared on androidx Fragment is set
     * to null through reflection. A missing field or denied access is rethrown as
     * RuntimeException, so a Fragment class without that field makes every detach throw.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            val childFragmentManager: Field = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragmentManager.setAccessible(true)
            childFragmentManager.set(this, null)
        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }
}
