/*
 * Copies every GKAddress field from source into an existing destination by plain assignment, so
 * both objects then hold the same String instances.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKAddress_EasyCopyCopier implements Copier<GKAddress> {

    @Override
    public void copy(GKAddress source, GKAddress dest) {
        dest.line1 = source.line1;
        dest.line2 = source.line2;
        dest.city = source.city;
        dest.state = source.state;
        dest.zipcode = source.zipcode;
        dest.country = source.country;
    }
}
