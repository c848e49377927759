/*
 * Groups one cgm reading, one bg reading, one carb entry and one insulin entry into a single
 * value. Each field starts null and is set and read on its own, and the setters store whatever
 * they are given, null included.
 */
package com.garvelin.logbook.graphs;

import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKReadingEntry;

public class CgmGraphHoverData {
    private GKReadingEntry cgm = null;
    private GKReadingEntry bg = null;
    private GKCarbEntry carb = null;
    private GKInsulinEntry insulin = null;

    public GKReadingEntry getBg() {
        return bg;
    }

    public GKCarbEntry getCarb() {
        return carb;
    }

    public GKReadingEntry getCgm() {
        return cgm;
    }

    public GKInsulinEntry getInsulin() {
        return insulin;
    }

    public void setBg(GKReadingEntry bg) {
        this.bg = bg;
    }

    public void setCarb(GKCarbEntry carb) {
        this.carb = carb;
    }

    public void setCgm(GKReadingEntry cgm) {
        this.cgm = cgm;
    }

    public void setInsulin(GKInsulinEntry insulin) {
        this.insulin = insulin;
    }
}
