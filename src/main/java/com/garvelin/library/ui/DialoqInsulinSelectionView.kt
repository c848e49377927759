/*
 * Checkbox list for picking any of three insulin types. It reports whether a Next action should be
 * enabled and shows a warning when more than one type is picked. Every check change and every
 * listener registration runs changeOccurred, which recounts the selection from the checkboxes
 * themselves instead of tracking it. getSelectedInsulinsString turns the current selection into a
 * comma-separated list of raw codes.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.garvelin.library.R

class DialoqInsulinSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)  {
    /**
     * raw is the code written into the selection string; for example, FIASP and TRESIBA_U200
     * checked gives "3,6".
     */
    enum class DialoqInsulinType(val raw: Int) { FIASP(3), TRESIBA_U100(4), TRESIBA_U200(6) }

    interface DialoqInsulinSelectionChanged{
        fun enableNextButton(enabled: Boolean)
    }

    private lateinit var fiasp: ListItemTextCheckbox
    private lateinit var tresibaU100: ListItemTextCheckbox
    private lateinit var tresibaU200: ListItemTextCheckbox
    private lateinit var warningLayout: LinearLayout

    private var changedListener: DialoqInsulinSelectionChanged? = null

    init {
        initView(context)
    }

    /**
     * Next is enabled with at least one box checked, and the warning shows only with two or more,
     * so a single choice enables Next without a warning.
     */
    private fun changeOccurred(){
        changedListener?.enableNextButton(shouldEnableNextButton())
        showOrHideWarning()
    }

    private fun getSelectedCount() = listOf(
            fiasp,
            tresibaU100,
            tresibaU200)
            .filter{it.isChecked }
            .size

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.dialoq_insulin_selection_view, this, true)
        fiasp = findViewById(R.id.fiasp)
        tresibaU100 = findViewById(R.id.tresiba_u100)
        tresibaU200 = findViewById(R.id.tresiba_u200)
        warningLayout = findViewById(R.id.warning_layout)

        val listener = CheckBoxClickedListener()
        fiasp.setOnCheckedChangeListener(listener)
        tresibaU100.setOnCheckedChangeListener(listener)
        tresibaU200.setOnCheckedChangeListener(listener)
    }

    private fun shouldEnableNextButton() = getSelectedCount() > 0

    private fun showOrHideWarning(){
        val selectedCount = getSelectedCount()
        if(selectedCount > 1){
            warningLayout.visibility = View.VISIBLE
        } else {
            warningLayout.visibility = View.GONE
        }
    }

    /**
     * Codes come out in the fixed fiasp, U100, U200 order, whatever order the boxes were ticked
     * in; with nothing checked the result is an empty string.
     */
    fun getSelectedInsulinsString(): String {
        return listOf(
                fiasp,
                tresibaU100,
                tresibaU200)
                .filter{it.isChecked }
                .joinToString(",") {
                    when (it) {
                        fiasp -> DialoqInsulinType.FIASP.raw.toString()
                        tresibaU100 -> DialoqInsulinType.TRESIBA_U100.raw.toString()
                        tresibaU200 -> DialoqInsulinType.TRESIBA_U200.raw.toString()
                        else ->  throw Exception("Something is very wrong")
                    }
                }
    }

    fun setChangedListener(l: DialoqInsulinSelectionChanged){
        changedListener = l
        // Pushes the current state straight away so a newly attached listener starts in step with
        // the boxes.
        changeOccurred()
    }

    private inner class CheckBoxClickedListener: CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            // Copies the checked state into the selected state as well, keeping both in step for
            // this box.
            compoundButton.isChecked = isChecked
            compoundButton.isSelected = isChecked
            changeOccurred()
        }
    }
}
