/*
 * Copies one measurement onto another by plain assignment: the eleven inherited fields first, then
 * the 25 measurement values. Reference fields such as timestampGMT and logger end up shared by
 * both objects, so changing the Date through one changes it for the other.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicBiometricMeasurement_EasyCopyCopier implements Copier<GKValidicBiometricMeasurement> {

	@Override
	public void copy(GKValidicBiometricMeasurement src, GKValidicBiometricMeasurement dst) {
		dst.guid = src.guid;
		dst.updatedAt = src.updatedAt;
		dst.softDeleted = src.softDeleted;
		dst.updatedByClient = src.updatedByClient;
		dst.syncTimestamp = src.syncTimestamp;
		dst.logger = src.logger;
		dst.timestampGMT = src.timestampGMT;
		dst.fromValidic = src.fromValidic;
		dst.utcOffset = src.utcOffset;
		dst.source = src.source;
		dst.data = src.data;
		// Float boxes are immutable, so sharing them between src and dst is harmless; null is
		// copied as null.
		dst.bloodCalcium = src.bloodCalcium;
		dst.bloodChromium = src.bloodChromium;
		dst.bloodFolicAcid = src.bloodFolicAcid;
		dst.bloodMagnesium = src.bloodMagnesium;
		dst.bloodPotassium = src.bloodPotassium;
		dst.bloodSodium = src.bloodSodium;
		dst.bloodVitaminB12 = src.bloodVitaminB12;
		dst.bloodZinc = src.bloodZinc;
		dst.creatineKinase = src.creatineKinase;
		dst.crp = src.crp;
		dst.diastolic = src.diastolic;
		dst.ferritin = src.ferritin;
		dst.hdl = src.hdl;
		dst.hscrp = src.hscrp;
		dst.il6 = src.il6;
		dst.ldl = src.ldl;
		dst.restingHeartrate = src.restingHeartrate;
		dst.systolic = src.systolic;
		dst.testosterone = src.testosterone;
		dst.totalCholesterol = src.totalCholesterol;
		dst.tsh = src.tsh;
		dst.uricAcid = src.uricAcid;
		dst.vitaminD = src.vitaminD;
		dst.whiteCellCount = src.whiteCellCount;
		dst.spo2 = src.spo2;
	}

}
