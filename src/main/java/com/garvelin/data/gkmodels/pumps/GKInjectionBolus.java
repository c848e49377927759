/*
 * Bolus injection record stored in the injection_boluses table. All fields and JSON handling come
 * from GKInjectionEvent; this class only supplies the table name and its own Gson type.
 */
package com.garvelin.data.gkmodels.pumps;

import com.garvelin.data.gkmodels.Gsonable;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = GKInjectionBolus.TABLE_NAME)
public class GKInjectionBolus extends GKInjectionEvent {

    public static final String TABLE_NAME = "injection_boluses";

    public GKInjectionBolus() {
        super();
    }

    public GKInjectionBolus(GKInjectionBolusGson gson) {
        super.fromGson(gson);
    }

    public class GKInjectionBolusGson extends GKInjectionEventGson implements Gsonable<GKInjectionBolus> {}
}
