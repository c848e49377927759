/*
 * Collects the feedback options a user picked, each turned into its JSON string, together with
 * device information and the time the object was created.
 */
package com.garvelin.mids.model;

import android.content.Context;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.util.DateUtil;

import java.util.Date;
import java.util.List;

public class MidsFeedback {
    public DeviceInformation deviceInformation;
    public String timestamp;
    public String[] easyToUnderstand;

    public static final String FEEDBACK_SENT = "feedbackSent";
    public static final String FEEDBACK_NOT_SENT = "feedbackNotSent";

    public MidsFeedback(Context context, List<MidsFeedbackOptions> feedbackOptions){
        // Picking NONE anywhere in the list overrides every other choice and gives an empty array.
        // Otherwise the strings keep the list's order: [HOW_MIDS_WORKS, MIDS_SUMMARY] gives
        // how_mids_work, mids_summary.
        if(!feedbackOptions.contains(MidsFeedbackOptions.NONE)) {
            easyToUnderstand = new String[feedbackOptions.size()];
            for (int index = 0; index < easyToUnderstand.length; index++)
                easyToUnderstand[index] = feedbackOptions.get(index).jsonValue;
        }else{
            easyToUnderstand = new String[]{};
        }

        deviceInformation = DeviceInformation.collect(context);
        timestamp = DateUtil.getDateAsLROMTString(new Date());
    }

    public enum MidsFeedbackOptions{
        BENEFITS_OF_MIDS("benefit_of_mids"),
        HOW_MIDS_WORKS("how_mids_work"),
        TREATMENT_PLAN_CHANGES("treatment_plan_changes"),
        PROGRAM_SUSPENSION("program_suspensions"),
        MIDS_SUMMARY("mids_summary"),
        NONE("none");

        /**
         * The string written into easyToUnderstand for this option.
         */
        public final String jsonValue;

        MidsFeedbackOptions(String jsonValue){
            this.jsonValue = jsonValue;
        }
    }
}
