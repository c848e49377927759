/*
 * Writes a measurement into an Android Parcel and reads it back in the same field order: the
 * inherited fields first, then the 25 measurements ending with spo2. Strings go through
 * writeString, which handles null itself, and booleans become a byte of 1 or 0. The logger is
 * written with Java serialization. The timestamp Date and each nullable Float are preceded by a
 * presence byte, and the value follows only when that byte is 1. The nested creator builds an
 * empty measurement and hands it to the parcel helper to fill.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKValidicBiometricMeasurement_EasyParcelParceler implements Parceler<GKValidicBiometricMeasurement> {

	/**
	 * The creator keeps no state, so getCreator can hand out this same instance every time.
	 */
	private static final GKValidicBiometricMeasurementCreator CREATOR = new GKValidicBiometricMeasurementCreator();

	@Override
	public void readFromParcel(GKValidicBiometricMeasurement item, Parcel in) {
		item.guid = in.readString();
		// updatedAt is written without a presence byte, so it is always present in the parcel.
		item.updatedAt = in.readLong();
		// Only a byte equal to 1 reads as true; writeToParcel writes 1 for true and 0 for false.
		item.softDeleted = in.readByte() == 1;
		item.updatedByClient = in.readByte() == 1;
		item.syncTimestamp = in.readString();
		// Android's Parcel writes a null Serializable as a marker and reads it back as null, so no
		// presence byte is needed. The cast assumes the stored object is a Logging.
		item.logger = (Logging) in.readSerializable();
		// A presence byte of 1 means a long of epoch milliseconds follows, for example 1 then 1000
		// restores new Date(1000). A byte of 0 means nothing follows, and the field becomes null.
		boolean isTimestampGMTNotNull = in.readByte() == 1;
		if (isTimestampGMTNotNull) {
			item.timestampGMT = new Date(in.readLong());
		} else {
			item.timestampGMT = null;
		}
		item.fromValidic = in.readByte() == 1;
		item.utcOffset = in.readString();
		item.source = in.readString();
		item.data = in.readString();
		// Each Float below uses the same pattern. A null bloodCalcium is read as the single byte
		// 0, while 9.4 is read as byte 1 followed by the float 9.4. The next field's flag starts
		// right after.
		boolean isBloodCalciumNotNull = in.readByte() == 1;
		if (isBloodCalciumNotNull) {
			item.bloodCalcium = in.readFloat();
		} else {
			item.bloodCalcium = null;
		}
		boolean isBloodChromiumNotNull = in.readByte() == 1;
		if (isBloodChromiumNotNull) {
			item.bloodChromium = in.readFloat();
		} else {
			item.bloodChromium = null;
		}
		boolean isBloodFolicAcidNotNull = in.readByte() == 1;
		if (isBloodFolicAcidNotNull) {
			item.bloodFolicAcid = in.readFloat();
		} else {
			item.bloodFolicAcid = null;
		}
		boolean isBloodMagnesiumNotNull = in.readByte() == 1;
		if (isBloodMagnesiumNotNull) {
			item.bloodMagnesium = in.readFloat();
		} else {
			item.bloodMagnesium = null;
		}
		boolean isBloodPotassiumNotNull = in.readByte() == 1;
		if (isBloodPotassiumNotNull) {
			item.bloodPotassium = in.readFloat();
		} else {
			item.bloodPotassium = null;
		}
		boolean isBloodSodiumNotNull = in.readByte() == 1;
		if (isBloodSodiumNotNull) {
			item.bloodSodium = in.readFloat();
		} else {
			item.bloodSodium = null;
		}
		boolean isBloodVitaminB12NotNull = in.readByte() == 1;
		if (isBloodVitaminB12NotNull) {
			item.bloodVitaminB12 = in.readFloat();
		} else {
			item.bloodVitaminB12 = null;
		}
		boolean isBloodZincNotNull = in.readByte() == 1;
		if (isBloodZincNotNull) {
			item.bloodZinc = in.readFloat();
		} else {
			item.bloodZinc = null;
		}
		boolean isCreatineKinaseNotNull = in.readByte() == 1;
		if (isCreatineKinaseNotNull) {
			item.creatineKinase = in.readFloat();
		} else {
			item.creatineKinase = null;
		}
		boolean isCrpNotNull = in.readByte() == 1;
		if (isCrpNotNull) {
			item.crp = in.readFloat();
		} else {
			item.crp = null;
		}
		// diastolic and systolic may come back null here, in which case the rounding getters on
		// the measurement throw until a value is set.
		boolean isDiastolicNotNull = in.readByte() == 1;
		if (isDiastolicNotNull) {
			item.diastolic = in.readFloat();
		} else {
			item.diastolic = null;
		}
		boolean isFerritinNotNull = in.readByte() == 1;
		if (isFerritinNotNull) {
			item.ferritin = in.readFloat();
		} else {
			item.ferritin = null;
		}
		boolean isHdlNotNull = in.readByte() == 1;
		if (isHdlNotNull) {
			item.hdl = in.readFloat();
		} else {
			item.hdl = null;
		}
		boolean isHscrpNotNull = in.readByte() == 1;
		if (isHscrpNotNull) {
			item.hscrp = in.readFloat();
		} else {
			item.hscrp = null;
		}
		boolean isIl6NotNull = in.readByte() == 1;
		if (isIl6NotNull) {
			item.il6 = in.readFloat();
		} else {
			item.il6 = null;
		}
		boolean isLdlNotNull = in.readByte() == 1;
		if (isLdlNotNull) {
			item.ldl = in.readFloat();
		} else {
			item.ldl = null;
		}
		boolean isRestingHeartrateNotNull = in.readByte() == 1;
		if (isRestingHeartrateNotNull) {
			item.restingHeartrate = in.readFloat();
		} else {
			item.restingHeartrate = null;
		}
		boolean isSystolicNotNull = in.readByte() == 1;
		if (isSystolicNotNull) {
			item.systolic = in.readFloat();
		} else {
			item.systolic = null;
		}
		boolean isTestosteroneNotNull = in.readByte() == 1;
		if (isTestosteroneNotNull) {
			item.testosterone = in.readFloat();
		} else {
			item.testosterone = null;
		}
		boolean isTotalCholesterolNotNull = in.readByte() == 1;
		if (isTotalCholesterolNotNull) {
			item.totalCholesterol = in.readFloat();
		} else {
			item.totalCholesterol = null;
		}
		boolean isTshNotNull = in.readByte() == 1;
		if (isTshNotNull) {
			item.tsh = in.readFloat();
		} else {
			item.tsh = null;
		}
		boolean isUricAcidNotNull = in.readByte() == 1;
		if (isUricAcidNotNull) {
			item.uricAcid = in.readFloat();
		} else {
			item.uricAcid = null;
		}
		boolean isVitaminDNotNull = in.readByte() == 1;
		if (isVitaminDNotNull) {
			item.vitaminD = in.readFloat();
		} else {
			item.vitaminD = null;
		}
		boolean isWhiteCellCountNotNull = in.readByte() == 1;
		if (isWhiteCellCountNotNull) {
			item.whiteCellCount = in.readFloat();
		} else {
			item.whiteCellCount = null;
		}
		// spo2 is last on both sides; a new field must be read and written at the same position in
		// both methods.
		boolean isSpo2NotNull = in.readByte() == 1;
		if (isSpo2NotNull) {
			item.spo2 = in.readFloat();
		} else {
			item.spo2 = null;
		}
	}

	@Override
	public void writeToParcel(GKValidicBiometricMeasurement item, Parcel out, int flags) {
		out.writeString(item.guid);
		out.writeLong(item.updatedAt);
		out.writeByte((byte) (item.softDeleted ? 1 : 0));
		out.writeByte((byte) (item.updatedByClient ? 1 : 0));
		out.writeString(item.syncTimestamp);
		// Java serialization writes the logger's whole object graph, which fails at runtime if it
		// holds anything that is not serializable.
		out.writeSerializable(item.logger);
		// The flag goes out before the value so readFromParcel knows whether a long follows; the
		// long is epoch milliseconds from getTime.
		out.writeByte((byte) (item.timestampGMT != null ? 1 : 0));
		if (item.timestampGMT != null) {
			out.writeLong(item.timestampGMT.getTime());
		}
		out.writeByte((byte) (item.fromValidic ? 1 : 0));
		out.writeString(item.utcOffset);
		out.writeString(item.source);
		out.writeString(item.data);
		// Each Float writes its presence byte even when null, so the reader always finds exactly
		// one flag per field.
		out.writeByte((byte) (item.bloodCalcium != null ? 1 : 0));
		if (item.bloodCalcium != null) {
			out.writeFloat(item.bloodCalcium);
		}
		out.writeByte((byte) (item.bloodChromium != null ? 1 : 0));
		if (item.bloodChromium != null) {
			out.writeFloat(item.bloodChromium);
		}
		out.writeByte((byte) (item.bloodFolicAcid != null ? 1 : 0));
		if (item.bloodFolicAcid != null) {
			out.writeFloat(item.bloodFolicAcid);
		}
		out.writeByte((byte) (item.bloodMagnesium != null ? 1 : 0));
		if (item.bloodMagnesium != null) {
			out.writeFloat(item.bloodMagnesium);
		}
		out.writeByte((byte) (item.bloodPotassium != null ? 1 : 0));
		if (item.bloodPotassium != null) {
			out.writeFloat(item.bloodPotassium);
		}
		out.writeByte((byte) (item.bloodSodium != null ? 1 : 0));
		if (item.bloodSodium != null) {
			out.writeFloat(item.bloodSodium);
		}
		out.writeByte((byte) (item.bloodVitaminB12 != null ? 1 : 0));
		if (item.bloodVitaminB12 != null) {
			out.writeFloat(item.bloodVitaminB12);
		}
		out.writeByte((byte) (item.bloodZinc != null ? 1 : 0));
		if (item.bloodZinc != null) {
			out.writeFloat(item.bloodZinc);
		}
		out.writeByte((byte) (item.creatineKinase != null ? 1 : 0));
		if (item.creatineKinase != null) {
			out.writeFloat(item.creatineKinase);
		}
		out.writeByte((byte) (item.crp != null ? 1 : 0));
		if (item.crp != null) {
			out.writeFloat(item.crp);
		}
		out.writeByte((byte) (item.diastolic != null ? 1 : 0));
		if (item.diastolic != null) {
			out.writeFloat(item.diastolic);
		}
		out.writeByte((byte) (item.ferritin != null ? 1 : 0));
		if (item.ferritin != null) {
			out.writeFloat(item.ferritin);
		}
		out.writeByte((byte) (item.hdl != null ? 1 : 0));
		if (item.hdl != null) {
			out.writeFloat(item.hdl);
		}
		out.writeByte((byte) (item.hscrp != null ? 1 : 0));
		if (item.hscrp != null) {
			out.writeFloat(item.hscrp);
		}
		out.writeByte((byte) (item.il6 != null ? 1 : 0));
		if (item.il6 != null) {
			out.writeFloat(item.il6);
		}
		out.writeByte((byte) (item.ldl != null ? 1 : 0));
		if (item.ldl != null) {
			out.writeFloat(item.ldl);
		}
		out.writeByte((byte) (item.restingHeartrate != null ? 1 : 0));
		if (item.restingHeartrate != null) {
			out.writeFloat(item.restingHeartrate);
		}
		out.writeByte((byte) (item.systolic != null ? 1 : 0));
		if (item.systolic != null) {
			out.writeFloat(item.systolic);
		}
		out.writeByte((byte) (item.testosterone != null ? 1 : 0));
		if (item.testosterone != null) {
			out.writeFloat(item.testosterone);
		}
		out.writeByte((byte) (item.totalCholesterol != null ? 1 : 0));
		if (item.totalCholesterol != null) {
			out.writeFloat(item.totalCholesterol);
		}
		out.writeByte((byte) (item.tsh != null ? 1 : 0));
		if (item.tsh != null) {
			out.writeFloat(item.tsh);
		}
		out.writeByte((byte) (item.uricAcid != null ? 1 : 0));
		if (item.uricAcid != null) {
			out.writeFloat(item.uricAcid);
		}
		out.writeByte((byte) (item.vitaminD != null ? 1 : 0));
		if (item.vitaminD != null) {
			out.writeFloat(item.vitaminD);
		}
		out.writeByte((byte) (item.whiteCellCount != null ? 1 : 0));
		if (item.whiteCellCount != null) {
			out.writeFloat(item.whiteCellCount);
		}
		out.writeByte((byte) (item.spo2 != null ? 1 : 0));
		if (item.spo2 != null) {
			out.writeFloat(item.spo2);
		}
	}

	@Override
	public Parcelable.Creator<GKValidicBiometricMeasurement> getCreator() {
		return CREATOR;
	}

	/**
	 * Used when unmarshalling: it relies on the measurement's no-argument constructor and then
	 * lets the parcel helper fill the fields.
	 */
	private static class GKValidicBiometricMeasurementCreator implements Parcelable.Creator<GKValidicBiometricMeasurement> {

		@Override
		public GKValidicBiometricMeasurement createFromParcel(Parcel in) {
			GKValidicBiometricMeasurement item = new GKValidicBiometricMeasurement();
			// The empty constructor sets no fields, so every value comes from this read.
			Parcelables.readFromParcel(item, in);
			return item;
		}

		@Override
		public GKValidicBiometricMeasurement[] newArray(int size) {
			// Returns an array of the requested size with every slot null.
			return new GKValidicBiometricMeasurement[size];
		}
	}
}
