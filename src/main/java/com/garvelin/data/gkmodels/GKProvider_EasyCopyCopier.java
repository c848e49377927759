/*
 * Copies all nine GKProvider fields from source into an existing destination, including the
 * protected mAuthToken that this package can reach. Strings are immutable, so sharing their
 * references leaves the two objects independent.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKProvider_EasyCopyCopier implements Copier<GKProvider> {

    @Override
    public void copy(GKProvider source, GKProvider destination) {
        destination.email = source.email;
        destination.password = source.password;
        destination.garvelinCode = source.garvelinCode;
        destination.siteName = source.siteName;
        destination.groupName = source.groupName;
        destination.hypoEnabled = source.hypoEnabled;
        destination.singaporeSite = source.singaporeSite;
        destination.authCode = source.authCode;
        destination.mAuthToken = source.mAuthToken;
    }
}
