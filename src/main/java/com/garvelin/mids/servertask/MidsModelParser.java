/*
 * Connects treatment plans to the generic server sync layer. Each method answers only for
 * GKTreatmentPlan and returns null for any other class. The answers cover the Gson class, the
 * endpoint and JSON key, how to build the model, and whether the model is download-only.
 */
package com.garvelin.mids.servertask;

import com.garvelin.data.database.ForeignKeyUpdateCache;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.serversync.ModelParser;
import com.garvelin.serversync.ModelUtil;

public class MidsModelParser implements ModelParser {

    private static final String TREATMENT_PLAN_JSON_NAME = "treatmentPlans";
    private static final String TREATMENT_PLAN_URL = "mids/treatment_plans";

    @Override
    public <T> Class<? extends GKObject.GKObjectGson> getGsonClass(Class<T> objectClass) {
        if (objectClass.equals(GKTreatmentPlan.class))
            return GKTreatmentPlan.GKTreatmentPlanGson.class;

        return null;
    }

    @Override
    public <T> ModelUtil.Params getParams(Class<T> objectClass) {
        if (objectClass.equals(GKTreatmentPlan.class))
            return new ModelUtil.Params(TREATMENT_PLAN_URL, TREATMENT_PLAN_JSON_NAME);

        return null;
    }

    @Override
    public GKObject instantiate(GKObject.GKObjectGson objectGson, ForeignKeyUpdateCache... cacheRef) {
        // Dispatch is by the runtime type of the Gson object. cacheRef is not used.
        if (objectGson instanceof GKTreatmentPlan.GKTreatmentPlanGson)
            return new GKTreatmentPlan((GKTreatmentPlan.GKTreatmentPlanGson) objectGson);

        return null;
    }

    @Override
    public <T> Boolean isDownloadOnly(Class<T> tClass) {
        if (tClass.equals(GKTreatmentPlan.class))
            return true;
        return null;
    }
}
