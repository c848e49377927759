/*
 * Builds list rows for the onboarding screens from plain strings or from medication references,
 * and exposes them through TextListItem as a title and an optional subtitle. The static builders
 * turn a two-level array of sections into a matching two-level array of rows, keeping each input's
 * section and position. Parceling goes through Parcelables and the EasyParcel parceler for this
 * class.
 */
package com.garvelin.data.models;

import android.os.Parcelable;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;

import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * A row of the onboarding medication and therapy lists: a plain text, or a medication reference
 * shown by its brand with the generic name beneath.
 */
@EasyParcel
public class MedicationListItem extends EasyParcelable implements TextListItem {

    public static final Parcelable.Creator<MedicationListItem> CREATOR = Parcelables.getCreator(MedicationListItem.class);

    public String title;
    public String subtitle;
    public GKMedicationReference reference;

    public MedicationListItem() {
    }

    /**
     * A text-only row has no subtitle and no reference.
     */
    public MedicationListItem(String title) {
        this.title = title;
    }

    public MedicationListItem(GKMedicationReference reference) {
        this.reference = reference;
        // An empty brand counts as missing. A reference with brand "" and generic "G" gives title
        // "G" and no subtitle, while brand "B" gives title "B" and subtitle "G". A null reference
        // throws NullPointerException here.
        boolean hasBrand = reference.brand != null && !reference.brand.isEmpty();
        this.title = hasBrand ? reference.brand : reference.generic;
        this.subtitle = hasBrand ? reference.generic : null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * One item per text, section by section.
     */
    public static MedicationListItem[][] fromString(String[][] sections) {
        // Each inner array is sized from its own section, so sections of different lengths keep
        // their shape. An empty outer array gives an empty result, and a null section throws.
        MedicationListItem[][] items = new MedicationListItem[sections.length][];
        for (int s = 0; s < sections.length; s++) {
            items[s] = new MedicationListItem[sections[s].length];
            for (int i = 0; i < sections[s].length; i++) {
                items[s][i] = new MedicationListItem(sections[s][i]);
            }
        }
        return items;
    }

    /**
     * One item per medication reference, section by section.
     */
    public static MedicationListItem[][] fromMedicationReference(GKMedicationReference[][] sections) {
        MedicationListItem[][] items = new MedicationListItem[sections.length][];
        for (int s = 0; s < sections.length; s++) {
            items[s] = new MedicationListItem[sections[s].length];
            for (int i = 0; i < sections[s].length; i++) {
                // Each reference goes through the brand-or-generic constructor, so a null entry in
                // a section throws NullPointerException.
                items[s][i] = new MedicationListItem(sections[s][i]);
            }
        }
        return items;
    }
}
