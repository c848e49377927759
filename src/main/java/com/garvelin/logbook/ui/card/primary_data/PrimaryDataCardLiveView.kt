/*
 * Wraps a PrimaryDataCardsView in a LoadingImageLiveViewWithErrorView keyed by HomeData and Date.
 * It supplies the skeleton image and the blurred error view, and renderContent passes each
 * HomeData on to the content view. The public setters only forward click listeners and a
 * visibility value to that content view, which is assigned when the view is constructed.
 */
package com.garvelin.logbook.ui.card.primary_data

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.garvelin.logbook.R
import com.garvelin.logbook.model.HomeData
import com.garvelin.ui.live.LoadingImageLiveViewWithErrorView

import java.util.Date


class PrimaryDataCardLiveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LoadingImageLiveViewWithErrorView<HomeData, Date, PrimaryDataCardsView>(context, attrs, defStyle) {

    init {
        // Content is assigned during construction, so the ?. setters below and the !! in
        // getSkinnableChildren find it set.
        content = PrimaryDataCardsView(context)
    }

    override fun getSkinnableChildren(): List<Any> {
        // Skinning reaches the charts only through this list, and the !! throws if content has
        // been set back to null.
        return listOf(content!!)
    }

    override val loadingImageResId: Int get() {
        return R.drawable.ic_pie_chart_skeleton_loading
    }

    override fun renderContent(data: HomeData) {
        content?.refreshView(data)
    }

    override fun initErrorView(): View {
        // Inflated with no parent, so the returned view is unattached and no parent's layout
        // parameters are applied to its root.
        val errorView = LayoutInflater.from(context).inflate(R.layout.loading_image_view_error_layout, null)
        val imageView = errorView.findViewById<ImageView>(R.id.imageView)
        // Only the picture changes: the shared error layout shows a blurred pie chart for this
        // card.
        imageView.setImageResource(R.drawable.ic_blurred_piechart_widget)
        return errorView
    }

    fun setBloodPressureInfoListener(addOnClickListener: OnClickListener) {
        content?.setBloodPressureInfoListener(addOnClickListener)
    }

    fun setEmptyBloodPressureListener(addOnClickListener: OnClickListener) {
        content?.setEmptyStateBloodPressureListener(addOnClickListener)
    }

    fun setEmptyStateAddExerciseListener(onClickListener: OnClickListener) {
        content?.setEmptyStateAddExerciseListener(onClickListener)
    }

    fun setEmptyStateAddFoodListener(onClickListener: OnClickListener) {
        content?.setEmptyStateAddFoodListener(onClickListener)
    }

    fun setEmptyStateAddInsulinListener(onClickListener: OnClickListener) {
        content?.setEmptyStateAddInsulinListener(onClickListener)
    }

    fun setEmptyStateAddWeightListener(onClickListener: OnClickListener) {
        content?.setEmptyStateAddWeightListener(onClickListener)
    }

    fun setEmptyStateSyncDevicesListener(onClickListener: OnClickListener) {
        content?.setEmptyStateSyncDevicesListener(onClickListener)
    }

    /**
     * Unlike the other setters this one accepts null, which is passed unchanged to the content
     * view.
     */
    fun setGraphsByDateRangeListener(listener: OnClickListener?) {
        content?.setGraphsByDateRangeListener(listener)
    }

    fun setViewPreviousWeeksListener(listener: OnClickListener) {
        content?.setViewPreviousWeeksListener(listener)
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    fun setWeeklyOverviewButtonVisibility(visibility: Int) {
        content?.setWeeklyOverviewButtonVisibility(visibility)
    }
}
