/*
 * Holds a user's profile and account data and converts it between the app model, JSON shapes and
 * Android Parcels. Incoming data arrives either as a GKUserGson or as the slimmer GKUserRetrofit.
 * The GKUserGson constructor maps enums from lowercase sync strings and parses dates from ISO-8601
 * GMT text. Outgoing data goes through getGsonFields, which fills a GKUserGson that getJsonElement
 * turns into a full JSON tree and toGson trims of several fields. Weight is kept in grams, and
 * height in inches or millimeters depending on heightUnits. LastSyncTimestamps picks the latest of
 * per-device sync times, and compareTo reports whether two users differ in the fields it checks.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.models.MedicationProfile;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKUser extends GKObject implements Comparable<GKUser> {
    /**
     * First entry of both display arrays. DIABETES_TYPES and GENDER_TYPES are indexed by enum
     * ordinal, so NOT_SPECIFIED (ordinal 0) maps to this string.
     */
    public static final String NOT_SPECIFIED = "Not Specified";
    /**
     * Entries line up one-for-one with DiabetesType's constant order, eight each, because
     * getStringForDiabetesType indexes this array by ordinal. Adding, removing or reordering an
     * enum constant without changing this array shifts every label. Each entry passed through
     * DiabetesType.fromSimilarString gives back its own constant; for example "Pre-Diabetes" gives
     * PRE_DIABETES and "Not Specified" falls back to NOT_SPECIFIED.
     */
    public static final String[] DIABETES_TYPES = new String[] {NOT_SPECIFIED, "None", "Type 1", "Type 2", "Gestational", "Pre-Diabetes", "LADA", "Other"};
    /**
     * Three entries matching Gender's constants in order, read by getStringForGender via ordinal.
     */
    public static final String[] GENDER_TYPES = new String[] {NOT_SPECIFIED, "Male", "Female"};

    public static final int DIABETES_TYPE_NONE = 0;
    public static final int DIABETES_TYPE_1 = 1;
    public static final int DIABETES_TYPE_2 = 2;
    public static final int DIABETES_TYPE_GESTATIONAL = 3;
    public static final int DIABETES_TYPE_PRE_DIABETES = 4;
    public static final int DIABETES_TYPE_LADA = 5;

    public static final int GENDER_NOT_SPECIFIED = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public static final String FIRST_NAME_JSON_NAME = "firstName";
    public static final String LAST_NAME_JSON_NAME = "lastName";
    public static final String EMAIL_JSON_NAME = "email";
    public static final String ACCOUNT_TYPE_JSON_NAME = "accountType";
    public static final String GARVELIN_CODE_JSON_NAME = "garvelinCode";
    public static final String ACCOUNT_CREATION_DATE_JSON_NAME = "createdAt";
    public static final String DATE_OF_BIRTH_JSON_NAME = "dateOfBirth";
    public static final String EXPIRATION_DATE_JSON_NAME = "expirationDate";
    public static final String PHONE_NUMBER_JSON_NAME = "phone";
    public static final String MRN_JSON_NAME = "mrn";
    public static final String HYPO_AWARE_JSON_NAME = "hypoEnabled";
    public static final String UTC_OFFSET_JSON_NAME = "utcOffset";
    public static final String CARELINK_LINKED_JSON_NAME = "carelinkLinked";
    public static final String CARELINK_USERNAME_JSON_NAME = "carelinkUsername";
    public static final String CARELINK_UPLOAD_TIMESTAMP = "carelinkUploadTimestamp";
    public static final String DIABETES_TYPE_JSON_NAME = "diabetesType";
    public static final String GENDER_JSON_NAME = "gender";
    public static final String HEIGHT_JSON_NAME = "height";
    public static final String HEIGHT_UNITS_JSON_NAME = "heightUnits";
    public static final String WEIGHT_JSON_NAME = "weight";
    public static final String WEIGHT_UNITS_JSON_NAME = "weightUnits";
    public static final String COUNTRY_JSON_NAME = "country";
    public static final String COUNTRY_OF_RESIDENCE_JSON_NAME = "countryOfResidence";
    public static final String RECEIVE_SMS_JSON_NAME = "receiveSms";
    public static final String ADDRESS_JSON_NAME = "address";
    public static final String TIMEZONE_JSON_NAME = "timezone";
    public static final String VALIDIC_SYNCED_APPS_JSON_NAME = "validicSyncedApps";
    public static final String PREFERENCES_JSON_NAME = "preference";
    public static final String DEXCOM_CONNECTED = "dexcomConnected";
    public static final String IS_MINOR = "isMinor";
    public static final String GUARDIAN_EMAIL = "guardianEmail";
    public static final String ALLOW_PRIME_DETECTION = "allowPrimeDetection";
    public static final String GUARDIAN_CONSENTED = "guardianConsented";
    public static final String ENROLLMENT_TYPE = "enrollmentType";
    public static final String INSULET_OP5_CONNECTED = "insuletOp5Connected";
    public static final String GUARDIAN_FIRST_NAME = "guardianFirstName";
    public static final String GUARDIAN_LAST_NAME = "guardianLastName";

    public static final String CONSENT_AGREE = "agree";
    public static final String CONSENT_DISAGREE = "disagree";

    /**
     * Year-month-day pattern used by dateOfBirthFormatGMT; it carries no time of day.
     */
    public static final String DATE_OF_BIRTH_FORMAT = "yyyy-MM-dd";

    /**
     * Weight is in grams, since getWeightInPounds converts it with gramsToPounds, so 68000 is 68
     * kg.
     */
    public static final int DEFAULT_WEIGHT = 68000;
    public static final int MAX_WEIGHT = 450900;

    /**
     * Imperial height is a whole number of inches and metric height is millimeters (see
     * getHeightInInches). The metric default 1651 mm equals 65 in × 25.4 mm, the same height as
     * the imperial default.
     */
    public static final int DEFAULT_HEIGHT_IMPERIAL = 65;
    public static final int MAX_HEIGHT_INCHES = 119;
    public static final int DEFAULT_HEIGHT_METRIC = 1651;
    public static final int MAX_HEIGHT_MILLIMETERS = 3009;

    public String firstName;
    public String lastName;
    public String email;
    public String garvelinCode;
    public long accountCreationTime;
    public int accountType;
    public DiabetesType diabetesType;
    public String mrn;
    public String phoneNumber;
    public Gender gender;
    public Date dateOfBirthGMT;
    public int height;
    public HeightUnits heightUnits;
    public int weight;
    public WeightUnits weightUnits;
    public String country;
    public Date expirationDate;
    public Boolean hypoAware;
    public String utcOffset;
    public Boolean carelinkLinked;
    public String carelinkUsername;
    public GKPreferences preferences;
    public LastSyncTimestamps lastSyncTimestamps;
    public Date carelinkUploadTimestamp;
    public Boolean receiveSms;
    public GKAddress address;
    public String timeZone;
    public String[] validicSyncedApps;
    public Boolean dexcomConnected;
    public Boolean insuletOp5Connected;
    public String countryOfResidence;
    public Boolean isMinor;
    public Boolean guardianConsented;
    public String guardianEmail;
    public Boolean allowPrimeDetection;
    public EnrollmentType enrollmentType;

    /**
     * Set only by the no-argument constructor, in GMT with Locale.US, so its output doesn't follow
     * the device zone or locale. The other two constructors leave it null.
     */
    protected SimpleDateFormat dateOfBirthFormatGMT;

    /**
     * Starts with empty strings for the names, email, code and country, and null for most other
     * fields. The Boolean and enum fields set to null here mean "unknown" rather than false or a
     * default constant. timeZone takes the device's current zone ID.
     */
    public GKUser() {
        super();

        dateOfBirthFormatGMT = new SimpleDateFormat(DATE_OF_BIRTH_FORMAT, Locale.US);
        dateOfBirthFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        // garvelinCode must stay non-null, because compareTo calls equals on it directly.
        firstName = "";
        lastName = "";
        email = "";
        garvelinCode = "";
        accountCreationTime = 0;
        accountType = 0;
        diabetesType = null;
        mrn = null;
        phoneNumber = null;
        gender = null;
        dateOfBirthGMT = null;
        height = 0;
        heightUnits = null;
        weight = 0;
        weightUnits = null;
        country = "";
        expirationDate = null;
        hypoAware = null;
        utcOffset = null;
        carelinkLinked = null;
        carelinkUsername = null;
        preferences = null;
        lastSyncTimestamps = null;
        carelinkUploadTimestamp = null;
        receiveSms = null;
        address = null;
        timeZone = TimeZone.getDefault().getID();
        validicSyncedApps = null;
        dexcomConnected = null;
        insuletOp5Connected = null;
        countryOfResidence = "";
        isMinor = null;
        guardianConsented = null;
        guardianEmail = null;
        allowPrimeDetection = null;
    }

    /**
     * Full serialization: every field getGsonFields fills, including createdAt and expirationDate,
     * goes to a default Gson, which leaves null fields out of the tree.
     */
    @Override
    public JsonElement getJsonElement(Context context) {
        GKUserGson gson = new GKUserGson();

        getGsonFields(context, gson);
        return new Gson().toJsonTree(gson, GKUserGson.class);
    }

    /**
     * Fills gsonObject from this user and returns the same object, with GKObject's fields filled
     * first. Enums become their lowercase sync strings; NOT_SPECIFIED and null both give null.
     * Dates become ISO-8601 GMT strings, while expirationDate becomes epoch milliseconds.
     */
    private GKUserGson getGsonFields(Context context, GKUserGson gsonObject) {
        super.getGsonFields(gsonObject);

        gsonObject.firstName = firstName;
        gsonObject.lastName = lastName;
        gsonObject.email = email;
        gsonObject.garvelinCode = garvelinCode;
        // Always formatted, even while accountCreationTime is still 0, which yields the epoch
        // instant rather than null.
        gsonObject.accountCreationDate = DateUtil.formatDateAsISO8601GmtString(new Date(accountCreationTime));
        gsonObject.accountType = accountType;
        gsonObject.diabetesType = diabetesType != null? diabetesType.syncValue : null;
        gsonObject.mrn = mrn;
        gsonObject.phoneNumber = phoneNumber;
        gsonObject.gender = gender != null? gender.syncValue : null;
        // A null birth date is left unset rather than formatted.
        if (dateOfBirthGMT != null) {
            gsonObject.dateOfBirth = DateUtil.formatDateAsISO8601GmtString(dateOfBirthGMT);
        }
        gsonObject.height = height;
        gsonObject.heightUnits =  heightUnits != null? heightUnits.syncValue : null;
        gsonObject.weight = weight;
        // WeightUnits.syncValueOf dereferences its argument, so the null check must stay in front
        // of it.
        gsonObject.weightUnits = weightUnits != null ? WeightUnits.syncValueOf(weightUnits) : null;
        gsonObject.country = country;
        if (expirationDate != null) {
            gsonObject.expirationDate = expirationDate.getTime();
        }
        gsonObject.hypoAware = hypoAware;
        gsonObject.utcOffset = utcOffset;
        gsonObject.carelinkLinked = carelinkLinked;
        gsonObject.carelinkUsername = carelinkUsername;
        gsonObject.receiveSms = receiveSms;
        gsonObject.address = address;
        gsonObject.timeZone = timeZone;
        gsonObject.validicSyncedApps = validicSyncedApps;
        gsonObject.dexcomConnected = dexcomConnected;
        gsonObject.countryOfResidence = countryOfResidence;
        gsonObject.enrollmentType = enrollmentType;
        // Preferences are converted to their own Gson form, while lastSyncTimestamps on the next
        // line is passed on as the same object.
        gsonObject.preferences = preferences != null? preferences.toGson(context) : null;
        gsonObject.lastSyncTimestamps = lastSyncTimestamps;
        if (carelinkUploadTimestamp != null) {
            gsonObject.carelinkUploadTimestamp = DateUtil.formatDateAsISO8601GmtString(carelinkUploadTimestamp);
        }
        gsonObject.isMinor = isMinor;
        gsonObject.guardianConsented = guardianConsented;
        gsonObject.guardianEmail = guardianEmail;
        gsonObject.allowPrimeDetection = allowPrimeDetection;
        gsonObject.insuletOp5Connected = insuletOp5Connected;

        return gsonObject;
    }

    /**
     * Joins the names with one space. A default user gives " ", and a null part is printed as the
     * text "null" by string concatenation.
     */
    public String fullName() {
        return firstName + " " + lastName;
    }

    /**
     * Matches the enum constant name exactly and case-sensitively: "TYPE_1" matches, but not the
     * sync value "type_1" or the label "Type 1". Null or no match gives NOT_SPECIFIED. It reads no
     * state of this user.
     */
    public DiabetesType getDiabetesTypeFromString(String diabetesTypeString) {
        if (diabetesTypeString != null) {
            for (DiabetesType type : DiabetesType.values()) {
                if (type.name().equals(diabetesTypeString)) {
                    return type;
                }
            }
        }

        return DiabetesType.NOT_SPECIFIED;
    }

    /**
     * heightUnits must be non-null, since a switch on a null enum throws NullPointerException.
     * IMPERIAL height is already in inches, METRIC millimeters go through ConversionUtil, and
     * NOT_SPECIFIED gives 0.
     */
    public int getHeightInInches() {
        switch (heightUnits) {
            case IMPERIAL:
                return height;
            case METRIC:
                return ConversionUtil.millimetersToInches(height);
            default:
                return 0;
        }
    }

    /**
     * Label from DIABETES_TYPES by ordinal, so diabetesType must be non-null. For example, TYPE_2
     * has ordinal 3 and yields "Type 2".
     */
    public String getStringForDiabetesType() {
        return DIABETES_TYPES[diabetesType.ordinal()];
    }

    /**
     * Same ordinal lookup for gender: FEMALE (ordinal 2) yields "Female", and a null gender
     * throws.
     */
    public String getStringForGender() {
        return GENDER_TYPES[gender.ordinal()];
    }

    /**
     * Converts the stored grams and rounds to the nearest pound, so a converted 149.9 becomes 150.
     */
    public int getWeightInPounds() {
        return Math.round(ConversionUtil.gramsToPounds(weight));
    }

    /**
     * Built the same way as getJsonElement's object, then the fields below are nulled so that a
     * default Gson omits them. The cleared fields are creation date, email, country, code,
     * hypoAware, account type, expiration, updatedAt, softDeleted, dexcomConnected,
     * countryOfResidence, enrollmentType, allowPrimeDetection and insuletOp5Connected.
     */
    @Override
    public GKUserGson toGson(Context context) {
        GKUserGson gsonObject = new GKUserGson();

        getGsonFields(context, gsonObject);

        gsonObject.accountCreationDate = null;
        gsonObject.email = null;
        gsonObject.country = null;
        gsonObject.garvelinCode = null;
        gsonObject.hypoAware = null;
        gsonObject.accountType = null;
        gsonObject.expirationDate = null;
        gsonObject.updatedAt = null;
        gsonObject.softDeleted = null;
        gsonObject.dexcomConnected = null;
        gsonObject.countryOfResidence = null;
        gsonObject.enrollmentType = null;
        gsonObject.allowPrimeDetection = null;
        gsonObject.insuletOp5Connected = null;

        return gsonObject;
    }

    /**
     * Parcel factory obtained from Parcelables.getCreator for this class.
     */
    public static final Parcelable.Creator<GKUser> CREATOR = Parcelables.getCreator(GKUser.class);

    /**
     * Works as a field-by-field equality check: it returns 0 when every checked field matches and
     * -1 at the first difference, and never a positive value. user.guid and user.garvelinCode must
     * be non-null. country, expirationDate, preferences, lastSyncTimestamps and several flags are
     * not compared.
     */
    @Override
    public int compareTo(GKUser user) {
        if (!user.guid.equals(this.guid)) return -1;
        if (!Objects.equals(user.firstName, this.firstName)) return -1;
        if (!Objects.equals(user.lastName, this.lastName)) return -1;
        if (!Objects.equals(user.email, this.email)) return -1;
        if (!user.garvelinCode.equals(this.garvelinCode)) return -1;
        if (user.accountCreationTime != this.accountCreationTime) return -1;
        if (user.accountType != this.accountType) return -1;
        if (user.diabetesType != this.diabetesType) return -1;
        if (!Objects.equals(user.mrn, this.mrn)) return -1;
        if (!Objects.equals(user.phoneNumber, this.phoneNumber)) return -1;
        if (user.gender != this.gender) return -1;
        if (user.height != this.height) return -1;
        if (user.heightUnits != this.heightUnits) return -1;
        if (user.weight != this.weight) return -1;
        if (user.weightUnits != this.weightUnits) return -1;
        if (user.hypoAware != this.hypoAware) return -1;
        if (user.dexcomConnected != this.dexcomConnected) return -1;
        if (!Objects.equals(user.utcOffset, this.utcOffset)) return -1;
        if (!Objects.equals(user.address, this.address)) return -1;
        if (user.allowPrimeDetection != this.allowPrimeDetection) return -1;
        // From here on, timeZone, phoneNumber, carelinkUsername, carelinkLinked and receiveSms
        // count as different only when both sides are non-null, so null against a value passes
        // these checks. phoneNumber was also checked with Objects.equals above, so null against a
        // value already returned -1 there.
        if (user.timeZone != null && this.timeZone != null && !user.timeZone.equals(this.timeZone)) return -1;
        // Birth date and carelinkUploadTimestamp instead treat null against non-null as a
        // difference, then compare with equals when both are set.
        if ((user.dateOfBirthGMT == null && this.dateOfBirthGMT != null) || (this.dateOfBirthGMT == null && user.dateOfBirthGMT != null)) return -1;
        if (user.dateOfBirthGMT != null && !user.dateOfBirthGMT.equals(this.dateOfBirthGMT)) return -1;
        if (user.phoneNumber != null && this.phoneNumber != null && !user.phoneNumber.equals(this.phoneNumber)) return -1;
        if (user.carelinkUsername != null && this.carelinkUsername != null && !user.carelinkUsername.equals(this.carelinkUsername)) return -1;
        if (user.carelinkLinked != null && this.carelinkLinked != null && user.carelinkLinked != this.carelinkLinked) return -1;
        if (user.receiveSms != null && this.receiveSms != null && !user.receiveSms.equals(this.receiveSms)) return -1;
        if ((user.carelinkUploadTimestamp == null && this.carelinkUploadTimestamp != null) || (this.carelinkUploadTimestamp == null && user.carelinkUploadTimestamp != null)) return -1;
        if (user.carelinkUploadTimestamp != null && !user.carelinkUploadTimestamp.equals(this.carelinkUploadTimestamp)) return -1;

        return 0;
    }

    @EasyParcel
    public static class LastSyncTimestamps extends EasyParcelable {

        public String meter;
        public String cgmDevice;
        public String pump;

        public static final Parcelable.Creator<LastSyncTimestamps> CREATOR = Parcelables.getCreator(LastSyncTimestamps.class);

        /**
         * Returns the later of the meter and pump times, or whichever one is present, or null when
         * neither parses. On equal times pumpDate is returned, because after() is false.
         */
        public Date getBgOrPumpDate() {
            Date meterDate = DateUtil.parseDateFromISO8601GmtString(meter);
            Date pumpDate = DateUtil.parseDateFromISO8601GmtString(pump);

            Date bgDate = null;
            if (meterDate == null) {
                if (pumpDate == null) {
                    return bgDate;
                } else {
                    return pumpDate;
                }
            } else {
                if (pumpDate == null) {
                    return meterDate;
                } else {
                    if (meterDate.after(pumpDate)) {
                        return meterDate;
                    } else {
                        return pumpDate;
                    }
                }
            }
        }

        /**
         * Missing times become the distant-past date, the three dates are sorted ascending and
         * index 2 is the latest. With all three missing, the result is the distant-past date
         * itself. Arrays.asList gives a fixed-size list, which Collections.sort can still reorder
         * in place.
         */
        public Date getLatest() {
            Date meterDate = DateUtil.parseDateFromISO8601GmtString(meter);
            Date pumpDate = DateUtil.parseDateFromISO8601GmtString(pump);
            Date cgmDate = DateUtil.parseDateFromISO8601GmtString(cgmDevice);

            if (meterDate == null) {
                meterDate = DateUtil.getDistantPastDate();
            }
            if (pumpDate == null) {
                pumpDate = DateUtil.getDistantPastDate();
            }
            if (cgmDate == null) {
                cgmDate = DateUtil.getDistantPastDate();
            }

            List<Date> dates = Arrays.asList(meterDate, pumpDate, cgmDate);
            Collections.sort(dates);

            return dates.get(2);
        }

        /**
         * Parsed CGM time, or null when it is missing or doesn't parse.
         */
        public Date getLatestCgmDate() {
            Date cgmDate = DateUtil.parseDateFromISO8601GmtString(cgmDevice);
            if (cgmDate == null) return null;

            return cgmDate;
        }

        /**
         * Same choice as getBgOrPumpDate with CGM in place of meter; ties go to pumpDate.
         */
        public Date getLatestCgmOrPumpDate() {
            Date cgmDate = DateUtil.parseDateFromISO8601GmtString(cgmDevice);
            Date pumpDate = DateUtil.parseDateFromISO8601GmtString(pump);

            Date pumpCgmDate = null;
            if (cgmDate == null) {
                if (pumpDate == null) {
                    return pumpCgmDate;
                } else {
                    return pumpDate;
                }
            } else {
                if (pumpDate == null) {
                    return cgmDate;
                } else {
                    if (cgmDate.after(pumpDate)) {
                        return cgmDate;
                    } else {
                        return pumpDate;
                    }
                }
            }
        }

        /**
         * Like getLatest, but only parsed dates enter the list, so with none present it returns
         * null instead of a distant-past placeholder. Otherwise the last element after an
         * ascending sort is the maximum.
         */
        public Date getLatestOrNull() {
            Date meterDate = DateUtil.parseDateFromISO8601GmtString(meter);
            Date pumpDate = DateUtil.parseDateFromISO8601GmtString(pump);
            Date cgmDate = DateUtil.parseDateFromISO8601GmtString(cgmDevice);

            List<Date> dates = new ArrayList<>();
            if (meterDate != null) {
                dates.add(meterDate);
            }
            if (pumpDate != null) {
                dates.add(pumpDate);
            }
            if (cgmDate != null) {
                dates.add(cgmDate);
            }

            if (dates.size() > 0) {
                Collections.sort(dates);
                return dates.get(dates.size() - 1);
            } else {
                return null;
            }
        }
    }

    /**
     * Builds a user from a GKUserRetrofit. It does not chain to the no-argument constructor, so
     * dateOfBirthFormatGMT stays null. Fields not copied here, such as accountType, weight,
     * height, diabetesType, gender, mrn, country, preferences and lastSyncTimestamps, keep Java
     * defaults of null or 0. enrollmentType is always NO_CODE.
     */
    public GKUser(GKUserRetrofit retrofitObject) {
        firstName = retrofitObject.firstName;
        lastName = retrofitObject.lastName;
        email = retrofitObject.email;
        garvelinCode = retrofitObject.garvelinCode;
        phoneNumber = retrofitObject.phone;
        dateOfBirthGMT = DateUtil.parseDateFromISO8601GmtString(retrofitObject.dateOfBirth);
        receiveSms = retrofitObject.receiveSms;
        address = retrofitObject.address;
        timeZone = retrofitObject.timeZone;
        validicSyncedApps = retrofitObject.validicSyncedApps;
        dexcomConnected = retrofitObject.dexcomConnected;
        insuletOp5Connected = retrofitObject.insuletOp5Connected;
        countryOfResidence = retrofitObject.countryOfResidence;
        enrollmentType = EnrollmentType.NO_CODE;
        allowPrimeDetection = retrofitObject.allowPrimeDetection;
    }

    /**
     * Rebuilds a user from its JSON form, restoring the base GKObject fields first through
     * fromGson. Enum fields go through fromSyncValue, so a missing or unknown string gives
     * NOT_SPECIFIED rather than null. A null accountType gives 0 and a null enrollmentType gives
     * NO_CODE. This constructor also skips the no-argument constructor, so dateOfBirthFormatGMT
     * stays null.
     */
    public GKUser(GKUserGson gsonObject) {
        super.fromGson(gsonObject);

        firstName = gsonObject.firstName;
        lastName = gsonObject.lastName;
        email = gsonObject.email;
        garvelinCode = gsonObject.garvelinCode;
        // Only a present createdAt string is parsed; a missing one leaves accountCreationTime at
        // 0.
        if (gsonObject.accountCreationDate != null) {
            accountCreationTime = DateUtil.parseDateFromISO8601GmtString(gsonObject.accountCreationDate).getTime();
        }
        accountType = gsonObject.accountType != null? gsonObject.accountType : 0;
        diabetesType = DiabetesType.fromSyncValue(gsonObject.diabetesType);
        mrn = gsonObject.mrn;
        phoneNumber = gsonObject.phoneNumber;
        gender = Gender.fromSyncValue(gsonObject.gender);
        hypoAware = gsonObject.hypoAware;
        utcOffset = gsonObject.utcOffset;
        carelinkLinked = gsonObject.carelinkLinked;
        carelinkUsername = gsonObject.carelinkUsername;
        receiveSms = gsonObject.receiveSms;
        isMinor = gsonObject.isMinor;
        guardianConsented = gsonObject.guardianConsented;
        guardianEmail = gsonObject.guardianEmail;
        allowPrimeDetection = gsonObject.allowPrimeDetection;

        // Parse failures here and for expirationDate and carelinkUploadTimestamp are logged and
        // leave the field null, and the rest of the user is still built.
        if (gsonObject.dateOfBirth != null) {
            try {
                dateOfBirthGMT = DateUtil.parseDateFromISO8601GmtString(gsonObject.dateOfBirth);
            } catch (Exception ex) {
                logger.e(Logging.Tags.NONE, "Error parsing dateOfBirth [" + gsonObject.dateOfBirth + "]", ex);
            }
        }

        height = gsonObject.height;
        heightUnits = HeightUnits.fromSyncValue(gsonObject.heightUnits);
        weight = gsonObject.weight;
        weightUnits = WeightUnits.fromSyncValue(gsonObject.weightUnits);
        country = gsonObject.country;
        address = gsonObject.address;
        timeZone = gsonObject.timeZone;
        validicSyncedApps = gsonObject.validicSyncedApps;
        dexcomConnected = gsonObject.dexcomConnected;
        insuletOp5Connected = gsonObject.insuletOp5Connected;
        countryOfResidence = gsonObject.countryOfResidence;
        enrollmentType = gsonObject.enrollmentType == null? EnrollmentType.NO_CODE : gsonObject.enrollmentType;
        // Preferences are rebuilt as a new GKPreferences from their Gson form; without the key
        // they stay null.
        if (gsonObject.preferences != null) {
            preferences = new GKPreferences();
            preferences.fromPreferencesGson(gsonObject.preferences);
        }
        if (gsonObject.expirationDate != null) {
            try {
                // The JSON value is epoch milliseconds, the same form getGsonFields writes.
                expirationDate = new Date(gsonObject.expirationDate);
            } catch (Exception ex) {
                logger.e(Logging.Tags.NONE, "Error parsing expirationDate [" + gsonObject.expirationDate + "]", ex);
            }
        }
        // Assigned, not copied: this user and gsonObject share the same LastSyncTimestamps
        // instance.
        lastSyncTimestamps = gsonObject.lastSyncTimestamps;

        if (gsonObject.carelinkUploadTimestamp != null) {
            try {
                carelinkUploadTimestamp = DateUtil.parseDateFromISO8601GmtString(gsonObject.carelinkUploadTimestamp);
            } catch (Exception ex) {
                logger.e(Logging.Tags.NONE, "Error parsing carelinkUploadTimestamp [" + gsonObject.carelinkUploadTimestamp + "]", ex);
            }
        }
    }
    public class GKUserRetrofit {
        public String firstName;
        public String lastName;
        public String email;
        public String garvelinCode;
        public Integer accountType;
        public String accountCreationDate;
        public int weight;
        public String weightUnits;
        public int height;
        public String heightUnits;
        public String diabetesType;
        public String gender;
        public String country;
        public String countryOfResidence;
        public Boolean hypoAware;
        public String dateOfBirth;
        public String mrn;
        public String phone;
        public String utcOffset;
        public Long expirationDate;
        public Boolean carelinkLinked;
        public String carelinkUsername;
        public String carelinkUploadTimestamp;
        public GKPreferences.GKPreferencesGson preferences;
        public LastSyncTimestamps lastSyncTimestamps;
        public Boolean receiveSms;
        public GKAddress address;
        public String timeZone;
        public String[] validicSyncedApps;
        public MedicationProfile medicationProfile;
        public Boolean dexcomConnected;
        public Boolean insuletOp5Connected;
        public GKProvider providerGroupSite;
        public Boolean allowPrimeDetection;
    }

    public class GKUserGson extends GKObject.GKObjectGson implements Gsonable<GKUser> {
        @SerializedName(FIRST_NAME_JSON_NAME)
        public String firstName;

        @SerializedName(LAST_NAME_JSON_NAME)
        public String lastName;

        @SerializedName(EMAIL_JSON_NAME)
        public String email;

        @SerializedName(GARVELIN_CODE_JSON_NAME)
        public String garvelinCode;

        @SerializedName(ACCOUNT_CREATION_DATE_JSON_NAME)
        public String accountCreationDate;

        @SerializedName(ACCOUNT_TYPE_JSON_NAME)
        public Integer accountType;

        @SerializedName(WEIGHT_JSON_NAME)
        public int weight;

        @SerializedName(WEIGHT_UNITS_JSON_NAME)
        public String weightUnits;

        @SerializedName(HEIGHT_JSON_NAME)
        public int height;

        @SerializedName(HEIGHT_UNITS_JSON_NAME)
        public String heightUnits;

        @SerializedName(DIABETES_TYPE_JSON_NAME)
        public String diabetesType;

        @SerializedName(GENDER_JSON_NAME)
        public String gender;

        @SerializedName(COUNTRY_JSON_NAME)
        public String country;

        @SerializedName(COUNTRY_OF_RESIDENCE_JSON_NAME)
        public String countryOfResidence;

        @SerializedName(HYPO_AWARE_JSON_NAME)
        public Boolean hypoAware;

        @SerializedName(DATE_OF_BIRTH_JSON_NAME)
        public String dateOfBirth;

        @SerializedName(MRN_JSON_NAME)
        public String mrn;

        @SerializedName(PHONE_NUMBER_JSON_NAME)
        public String phoneNumber;

        @SerializedName(UTC_OFFSET_JSON_NAME)
        public String utcOffset;

        @SerializedName(EXPIRATION_DATE_JSON_NAME)
        public Long expirationDate;

        @SerializedName(CARELINK_LINKED_JSON_NAME)
        public Boolean carelinkLinked;

        @SerializedName(CARELINK_USERNAME_JSON_NAME)
        public String carelinkUsername;

        @SerializedName(CARELINK_UPLOAD_TIMESTAMP)
        public String carelinkUploadTimestamp;

        @SerializedName(PREFERENCES_JSON_NAME)
        public GKPreferences.GKPreferencesGson preferences;

        public LastSyncTimestamps lastSyncTimestamps;

        @SerializedName(RECEIVE_SMS_JSON_NAME)
        public Boolean receiveSms;

        @SerializedName(ADDRESS_JSON_NAME)
        public GKAddress address;

        @SerializedName(TIMEZONE_JSON_NAME)
        public String timeZone;

        @SerializedName(VALIDIC_SYNCED_APPS_JSON_NAME)
        public String[] validicSyncedApps;

        @SerializedName(DEXCOM_CONNECTED)
        public Boolean dexcomConnected;

        public GKProvider providerGroupSite;

        @SerializedName(ENROLLMENT_TYPE)
        public EnrollmentType enrollmentType;

        @SerializedName(IS_MINOR)
        public Boolean isMinor;

        @SerializedName(GUARDIAN_EMAIL)
        public String guardianEmail;

        @SerializedName(ALLOW_PRIME_DETECTION)
        public Boolean allowPrimeDetection;

        @SerializedName(INSULET_OP5_CONNECTED)
        public Boolean insuletOp5Connected;

        @SerializedName(GUARDIAN_CONSENTED)
        public Boolean guardianConsented;
    }


    /**
     * Each constant carries the lowercase string used in JSON. NOT_SPECIFIED carries null, so it
     * is written as an absent value and is reached on read only as the fallback.
     */
    public enum DiabetesType {
        NOT_SPECIFIED(null),
        NONE("none"),
        TYPE_1("type_1"),
        TYPE_2("type_2"),
        GESTATIONAL("gestational"),
        PRE_DIABETES("pre_diabetes"),
        LADA("lada"),
        OTHER("other");

        public final String syncValue;

        DiabetesType(String syncValue) {
            this.syncValue = syncValue;
        }

        public static DiabetesType fromSyncValue(String syncValue) {
            for (DiabetesType diabetesType : values()) {
                // The null check skips NOT_SPECIFIED, so a null or unknown input falls through to
                // it. Matching is case-sensitive, so "Type_1" gives NOT_SPECIFIED.
                if (diabetesType.syncValue != null && diabetesType.syncValue.equals(syncValue)) {
                    return diabetesType;
                }
            }
            return NOT_SPECIFIED;
        }

        /**
         * Normalizes display-style text before the lookup: it lower-cases the text and turns
         * spaces and hyphens into underscores, so "Type 1" becomes type_1 and "Pre-Diabetes"
         * becomes pre_diabetes. A null argument throws.
         */
        public static DiabetesType fromSimilarString(String similarString) {
            final String fixedSyncValue = similarString.toLowerCase().replace(' ', '_').replace('-', '_');
            return fromSyncValue(fixedSyncValue);
        }
    }

    /**
     * Same sync-value scheme as DiabetesType, and the constant order must match GENDER_TYPES.
     */
    public enum Gender {
        NOT_SPECIFIED(null),
        MALE("male"),
        FEMALE("female");

        final String syncValue;

        Gender(String syncValue) {
            this.syncValue = syncValue;
        }

        public static Gender fromSyncValue(String syncValue) {
            for (Gender gender : values()) {
                if (gender.syncValue != null && gender.syncValue.equals(syncValue)) {
                    return gender;
                }
            }
            return NOT_SPECIFIED;
        }
    }

    /**
     * Selects how height is read: IMPERIAL in inches or METRIC in millimeters, as
     * getHeightInInches shows.
     */
    public enum HeightUnits {
        NOT_SPECIFIED(null),
        IMPERIAL("imperial"),
        METRIC("metric");

        final String syncValue;

        HeightUnits(String syncValue) {
            this.syncValue = syncValue;
        }

        static HeightUnits fromSyncValue(String syncValue) {
            for (HeightUnits units : values()) {
                if (units.syncValue != null && units.syncValue.equals(syncValue)) {
                    return units;
                }
            }
            return NOT_SPECIFIED;
        }

        /**
         * Unit label for display; the final return null is reached only if a constant without a
         * case is added.
         */
        public String getDisplayString() {
            switch (this) {
                case NOT_SPECIFIED:
                    return "Not Specified";
                case IMPERIAL:
                    return "ft/in";
                case METRIC:
                    return "cm";
            }
            return null;
        }
    }

    /**
     * syncValue is private here, so getGsonFields reads it through syncValueOf, which requires a
     * non-null argument.
     */
    public enum WeightUnits {
        NOT_SPECIFIED(null),
        LBS("lbs"),
        KG("kg");

        private final String syncValue;

        WeightUnits(String syncValue) {
            this.syncValue = syncValue;
        }

        static String syncValueOf(WeightUnits weightUnits) {
            return weightUnits.syncValue;
        }

        public static WeightUnits fromSyncValue(String syncValue) {
            for (WeightUnits units : values()) {
                if (units.syncValue != null && units.syncValue.equals(syncValue)) {
                    return units;
                }
            }
            return NOT_SPECIFIED;
        }

        /**
         * NOT_SPECIFIED gives null.
         */
        public String toSyncValue() {
            return syncValue;
        }
    }

    public enum EnrollmentType {
        @SerializedName("no_code")
        NO_CODE("no_code"),
        @SerializedName("login")
        LOGIN("login"),
        @SerializedName("proconnect")
        PROCONNECT("proconnect"),
        @SerializedName("unique")
        UNIQUE("unique"),
        @SerializedName("shared")
        SHARED("shared"),
        @SerializedName("none")
        NONE("none");

        private String mValue;

        EnrollmentType(String value) {
            mValue = value;
        }

        /**
         * Uses valueOf, which matches the constant name exactly, so "LOGIN" gives LOGIN. The JSON
         * form "login", null or any unknown text falls back to NO_CODE.
         */
        public static EnrollmentType toEnrollmentType(String value) {
            try {
                return valueOf(value);
            } catch (Exception e) {
                return NO_CODE;
            }
        }
    }
}
