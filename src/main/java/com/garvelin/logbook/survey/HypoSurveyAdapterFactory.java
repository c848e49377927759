/*
 * Builds the list adapters for the hypo survey's screens. Each method creates an empty item list
 * and a HypoSurveyAdapter over it. It then fills that list: HypoSurveyMapper turns each index into
 * a stored value and each value into a cell item. Items are added after the adapter exists because
 * each item is given the adapter. The causes, symptoms and treatment adapters also get a
 * disable-others index.
 */
package com.garvelin.logbook.survey;

import android.content.Context;

import com.garvelin.logbook.adapter.HypoSurveyAdapter;

import java.util.ArrayList;
import java.util.List;

public class HypoSurveyAdapterFactory {
    private HypoSurveyAdapterFactory() {
        //prevents instantiation
    }

    /**
     * Each constant is a position in the item list of the matching adapter.
     * HypoSurveyScreen.applyEditIndices reads the item at that position, so it must be below the
     * list's size.
     */
    public static final int DISABLE_OTHERS_TREATMENTS = 4;
    public static final int DISABLE_OTHERS_SYMPTOMS = 18;
    public static final int DISABLE_OTHERS_CAUSES = 7;

    public static HypoSurveyAdapter createCausesAdapter(Context context) {
        List<HypoSurveyCellItem> hypoSurveyCellItems = new ArrayList<>();
        HypoSurveyAdapter adapter = new HypoSurveyAdapter(context, hypoSurveyCellItems);
        for (int i = 0; i < HypoSurveyMapper.getNumberOfCauses(); i++) {
            Long value = HypoSurveyMapper.mapCauseIndexToValue(i);
            HypoSurveyCellItem item = HypoSurveyMapper.mapCauseValueToItem(value, context, adapter);
            hypoSurveyCellItems.add(item);
        }
        adapter.setDisableOthersIndex(DISABLE_OTHERS_CAUSES);
        return adapter;
    }

    public static HypoSurveyAdapter createSymptomsAdapter(Context context) {
        List<HypoSurveyCellItem> hypoSurveyCellItems = new ArrayList<>();
        HypoSurveyAdapter adapter = new HypoSurveyAdapter(context, hypoSurveyCellItems);
        for (int i = 0; i < HypoSurveyMapper.getNumberOfSymptoms(); i++) {
            Long value = HypoSurveyMapper.mapSymptomIndexToValue(i);
            HypoSurveyCellItem item = HypoSurveyMapper.mapSymptomValueToItem(value, context, adapter);
            hypoSurveyCellItems.add(item);
        }
        adapter.setDisableOthersIndex(DISABLE_OTHERS_SYMPTOMS);
        return adapter;
    }

    public static HypoSurveyAdapter createTreatmentAdapter(Context context) {
        List<HypoSurveyCellItem> hypoSurveyCellItems = new ArrayList<>();
        HypoSurveyAdapter adapter = new HypoSurveyAdapter(context, hypoSurveyCellItems);
        for (int i = 0; i < HypoSurveyMapper.getNumberOfTreatments(); i++) {
            Long value = HypoSurveyMapper.mapTreatmentIndexToValue(i);
            HypoSurveyCellItem item = HypoSurveyMapper.mapTreatmentValueToItem(value, context, adapter);
            hypoSurveyCellItems.add(item);
        }
        adapter.setDisableOthersIndex(DISABLE_OTHERS_TREATMENTS);
        return adapter;
    }

    public static HypoSurveyAdapter createTreatmentAssistanceAdapter(Context context) {
        List<HypoSurveyCellItem> hypoSurveyCellItems = new ArrayList<>();
        HypoSurveyAdapter adapter = new HypoSurveyAdapter(context, hypoSurveyCellItems);
        // Assistance items reuse the treatment mapping for the indices just past the treatments.
        // For example, 5 treatments and 3 assistances give indices 5, 6 and 7. No disable-others
        // index is set on this adapter.
        int offset = HypoSurveyMapper.getNumberOfTreatments();
        for (int i = offset; i < offset +HypoSurveyMapper.getNumberOfAssistances(); i++) {
            Long value = HypoSurveyMapper.mapTreatmentIndexToValue(i);
            HypoSurveyCellItem item = HypoSurveyMapper.mapTreatmentValueToItem(value, context, adapter);
            hypoSurveyCellItems.add(item);
        }
        return adapter;
    }
}
