/*
 * Builds a TimePickerDialog that, on API 24 only, swaps in the spinner TimePicker delegate when
 * the themed mode asks for spinners. In RTL locales it also passes the hour and minute
 * NumberPickers to replaceNumbersWithWesternArabic. The constructor calls fixSpinner right after
 * the superclass has built its TimePicker, so the swap works on a finished view. onCreate runs the
 * locale step once the dialog's views exist. The companion findField locates private framework
 * fields by name, or by type when the name is absent.
 */
package com.garvelin.library.dialogs

import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.widget.NumberPicker
import android.widget.TimePicker
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.utilities.replaceNumbersWithWesternArabic
import java.lang.reflect.Field

class SpinnerTimePickerDialog : TimePickerDialog {

    /**
     * Assigned only in onCreate and only for RTL locales; otherwise both stay null.
     */
    private var hourPicker: NumberPicker? = null
    private var minutePicker: NumberPicker? = null

    constructor(
        context: Context,
        listener: OnTimeSetListener?,
        hourOfDay: Int,
        minute: Int,
        is24HourView: Boolean
    ) : this(context, 0, listener, hourOfDay, minute, is24HourView)

    constructor(
        context: Context,
        themeResId: Int = 0,
        listener: OnTimeSetListener?,
        hourOfDay: Int,
        minute: Int,
        is24HourView: Boolean
    ) : super(context, themeResId, listener, hourOfDay, minute, is24HourView) {
        // Runs after super has created the TimePicker, so the same hour, minute and 24-hour flag
        // can be applied again to a replacement delegate.
        fixSpinner(context, hourOfDay, minute, is24HourView)
    }


    /**
     * On API 24 only: when the themed time picker mode is spinner, replaces the dialog's
     * TimePicker delegate with a TimePickerSpinnerDelegate through reflection.
     */
    private fun fixSpinner(
        context: Context,
        hourOfDay: Int,
        minute: Int,
        is24HourView: Boolean
    ) {
        // Only SDK 24 takes this path; on every other level the method does nothing.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {

            // We use reflection to get the real time picker mode: spinner vs clock.
            try {
                val c: Class<*> =
                    Class.forName(
                        "com.android.internal.R\$styleable"
                    )
                val o = c.getField("TimePicker")
                    .get(null) as IntArray
                val values =
                    context.obtainStyledAttributes(
                        null,
                        o,
                        android.R.attr.timePickerStyle,
                        0
                    )
                // When the styled values do not set the mode, getInt returns the fallback 1, so
                // the delegate swap below still runs.
                val mMode = values.getInt(
                    c.getField(
                        "TimePicker_timePickerMode"
                    ).getInt(null), 1
                )
                values.recycle()
                if (mMode == 1) {
                    // If no field matches, findField returns null and the !! throws, which the
                    // catch below rethrows as a RuntimeException.
                    val mTimePickerField = findField(
                        TimePickerDialog::class.java,
                        TimePicker::class.java,
                        "mTimePicker"
                    )!!
                    val mTimePicker = mTimePickerField.get(this) as TimePicker
                    val mDelegateField = findField(
                        TimePicker::class.java,
                        Class.forName(
                            "android.widget.TimePicker\$TimePickerDelegate"
                        ),
                        "mDelegate"
                    )!!
                    val delegateInstance = mDelegateField[mTimePicker]
                    val mClassTimePickerSpinnerDelegate: Class<*> =
                        Class.forName("android.widget.TimePickerSpinnerDelegate")
                    // Nothing is replaced when the picker already uses TimePickerSpinnerDelegate;
                    // a null delegate throws at the !! and ends in the catch.
                    if (delegateInstance!!.javaClass != mClassTimePickerSpinnerDelegate) {
                        // The old delegate is cleared and the picker's child views are removed
                        // before the spinner delegate is built inside the same TimePicker.
                        mDelegateField[mTimePicker] = null as TimePicker?
                        mTimePicker.removeAllViews()
                        val spinnerDelegateConstructor =
                            mClassTimePickerSpinnerDelegate.getConstructor(
                                TimePicker::class.java, Context::class.java, AttributeSet::class.java,
                                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
                            )
                        spinnerDelegateConstructor.isAccessible = true

                        // Instantiate a TimePickerSpinnerDelegate
                        val spinnerDelegate = spinnerDelegateConstructor.newInstance(
                            mTimePicker, context, null,
                            android.R.attr.timePickerStyle, 0
                        )

                        // set the TimePicker.mDelegate to the spinner delegate
                        mDelegateField[mTimePicker] = spinnerDelegate

                        // Set up the TimePicker again, with the TimePickerSpinnerDelegate
                        mTimePicker.setIs24HourView(is24HourView)
                        mTimePicker.setHour(hourOfDay)
                        mTimePicker.setMinute(minute)
                        // The dialog registers itself again as the time-change listener once the
                        // new delegate is in place.
                        mTimePicker.setOnTimeChangedListener(this)
                    }
                }
            } catch (e: Exception) {
                // Any reflection failure is rethrown unchecked, so constructing the dialog fails.
                throw RuntimeException(e)
            }
        }
    }

    /**
     * getIdentifier returns 0 when the framework id is absent; findViewById then gives null and
     * the let calls are skipped.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (LocaleUtility.isRtl()) {
            hourPicker = findViewById(
                context.resources.getIdentifier("hour", "id", "android")
            )
            hourPicker?.let(NumberPicker::replaceNumbersWithWesternArabic)

            minutePicker = findViewById(
                context.resources.getIdentifier("minute", "id", "android")
            )
            minutePicker?.let(NumberPicker::replaceNumbersWithWesternArabic)
        }
    }

    companion object {
        /**
         * Looks up a field declared directly on objectClass by expectedName. On
         * NoSuchFieldException it takes the first declared field whose type equals fieldClass
         * exactly, or returns null when none does. For example, if TimePickerDialog had no field
         * named mTimePicker, its first TimePicker-typed field would be made accessible and
         * returned.
         */
        private fun findField(
            objectClass: Class<*>, fieldClass: Class<*>, expectedName: String
        ): Field? {
            return try {
                val field = objectClass.getDeclaredField(expectedName)
                field.isAccessible = true
                field
            } catch (e: NoSuchFieldException) { // Fall back to the first field of the expected type
                var field: Field? = null
                for (searchField in objectClass.declaredFields) {
                    if (searchField.type == fieldClass) {
                        field = searchField
                        break
                    }
                }
                if (field != null) {
                    field.isAccessible = true
                }
                field
            }
        }
    }
}
