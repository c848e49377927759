/*
 * Copies every listed GKUser field from source to target by assignment. It covers the six base
 * fields first, then the profile, device-link, consent, measurement and sync fields. Any field not
 * listed here keeps the target's earlier value after a copy.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKUser_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.GKUser> {

  /**
   * Reference-typed fields such as preferences, address and lastSyncTimestamps are shared after
   * the copy. If those objects are mutable, a change through one user shows through the other.
   */
  public void copy(com.garvelin.data.gkmodels.GKUser source, com.garvelin.data.gkmodels.GKUser target) {
    // The same six base fields are copied first by every copier in this package.
    target.guid = source.guid;
    target.updatedAt = source.updatedAt;
    target.softDeleted = source.softDeleted;
    target.updatedByClient = source.updatedByClient;
    target.syncTimestamp = source.syncTimestamp;
    target.logger = source.logger;
    target.firstName = source.firstName;
    target.lastName = source.lastName;
    target.email = source.email;
    target.garvelinCode = source.garvelinCode;
    target.accountCreationTime = source.accountCreationTime;
    target.accountType = source.accountType;
    target.diabetesType = source.diabetesType;
    target.mrn = source.mrn;
    target.phoneNumber = source.phoneNumber;
    target.gender = source.gender;
    target.dateOfBirthGMT = source.dateOfBirthGMT;
    target.hypoAware = source.hypoAware;
    target.utcOffset = source.utcOffset;
    target.carelinkLinked = source.carelinkLinked;
    target.carelinkUsername = source.carelinkUsername;
    target.receiveSms = source.receiveSms;
    target.preferences = source.preferences;
    target.address = source.address;
    target.timeZone = source.timeZone;
    target.validicSyncedApps = source.validicSyncedApps;
    target.dexcomConnected = source.dexcomConnected;
    target.countryOfResidence = source.countryOfResidence;
    target.enrollmentType = source.enrollmentType;
    target.isMinor = source.isMinor;
    target.guardianConsented = source.guardianConsented;
    target.guardianEmail = source.guardianEmail;
    target.allowPrimeDetection = source.allowPrimeDetection;
    target.insuletOp5Connected = source.insuletOp5Connected;
    target.height = source.height;
    target.heightUnits = source.heightUnits;
    target.weight = source.weight;
    target.weightUnits = source.weightUnits;
    target.country = source.country;
    target.expirationDate = source.expirationDate;
    target.lastSyncTimestamps = source.lastSyncTimestamps;
    target.carelinkUploadTimestamp = source.carelinkUploadTimestamp;
    // A field added to GKUser needs its own assignment here, or copies leave it unchanged.
    target.dateOfBirthFormatGMT = source.dateOfBirthFormatGMT;
  }
}
