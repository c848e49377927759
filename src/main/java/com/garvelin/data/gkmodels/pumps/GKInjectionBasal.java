/*
 * Basal injection record stored in the injection_basals table. All fields and JSON handling come
 * from GKInjectionEvent; this class only supplies the table name and its own Gson type.
 */
package com.garvelin.data.gkmodels.pumps;

import com.garvelin.data.gkmodels.Gsonable;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = GKInjectionBasal.TABLE_NAME)
public class GKInjectionBasal extends GKInjectionEvent {

    public static final String TABLE_NAME = "injection_basals";

    public GKInjectionBasal() {
        super();
    }

    public GKInjectionBasal(GKInjectionBasalGson gson) {
        super.fromGson(gson);
    }

    public class GKInjectionBasalGson extends GKInjectionEventGson implements Gsonable<GKInjectionBasal> {}
}
