/*
 * Maps content URIs under a subclass-supplied authority to event tables and their MIME types for
 * an Android content provider. Each nested meta data class is bound to one provider instance. When
 * constructed, it builds its content URI from that provider's authority and its directory and item
 * MIME types from fixed type names. On startup onCreate builds two shared meta data instances and
 * then registers each path pattern with a numeric code in a UriMatcher. getType matches an
 * incoming URI to its code and returns the matching type, building a fresh meta data object per
 * call except for the events code, which reads a shared instance. Because getAuthority is called
 * during onCreate and during every meta data construction, a subclass must be able to answer it
 * from onCreate onward.
 */
package com.garvelin.library.provider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Base content provider exposing the Garvelin event tables. Concrete providers supply the
 * authority; the meta data classes derive their URIs from it.
 */
public abstract class EventProvider extends LibraryEventProvider {

    /**
     * Holds the provider whose authority the subclasses read while their own fields are
     * initialised. Java runs a subclass's field initialisers only after this constructor returns,
     * so mEventProvider is already set when CONTENT_URI is built. Passing null would make that
     * initialiser throw NullPointerException.
     */
    public static class MetaData {

        /**
         * Protected so the nested subclasses can read it from their field initialisers; it is
         * assigned once here and nothing in this file reassigns it.
         */
        protected EventProvider mEventProvider;

        /**
         * Private, yet the nested subclasses can still call it through super, because Java lets
         * members of one top-level class reach each other's private members; the same rule lets
         * getType call the private subclass constructors.
         */
        private MetaData(EventProvider eventProvider) {
            mEventProvider = eventProvider;
        }
    }

    public static final class GKReadingMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKReadingMetaData(EventProvider eventProvider) { super(eventProvider); }

        /**
         * Parsed afresh for every instance, so each getType call that reaches this class calls
         * getAuthority again.
         */
        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/readings");

        /**
         * Directory type, returned by getType for the bare readings path (code 5); the item type
         * below answers readings/<segment> (code 6).
         */
        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.reading";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.reading";
    }

    /**
     * Same layout as the readings class; getType answers codes 3 and 4 with its directory and item
     * types.
     */
    public static final class GKInjectableMedicationMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKInjectableMedicationMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/injectablemedications");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.injectablemedication";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.injectablemedication";
    }

    /**
     * Answers codes 32 and 33. The type name is singular while the path segment is plural, so the
     * two strings must be edited separately.
     */
    public static final class GKOralMedicationMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKOralMedicationMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/oralmedications");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.oralmedication";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.oralmedication";
    }

    /**
     * Answers codes 30 and 31 through the insulins path.
     */
    public static final class GKInsulinMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKInsulinMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/insulins");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.insulin";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.insulin";
    }

    /**
     * Answers codes 34 and 35.
     */
    public static final class GKOtherMedicationMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKOtherMedicationMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/othermedications");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.othermedication";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.othermedication";
    }

    /**
     * Answers codes 7 and 8.
     */
    public static final class GKNoteMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKNoteMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/notes");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.note";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.note";
    }

    /**
     * Answers codes 58 and 59, the last pair registered in createUriMatcher.
     */
    public static final class GKKetoneMetaData extends MetaData implements BaseColumns {
        private GKKetoneMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/ketones");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.ketone";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.ketone";
    }

    /**
     * Answers codes 1 and 2.
     */
    public static final class GKFoodMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKFoodMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/foods");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.food";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.food";
    }

    /**
     * Only a directory pattern (code 9) is registered for cgmcarbs, so getType reads CONTENT_TYPE
     * here and never CONTENT_ITEM_TYPE.
     */
    public static final class GKCgmCarbsMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKCgmCarbsMetaData(EventProvider eventProvider) { super(eventProvider); }

        /**
         * Public constant that feeds the path and both MIME types; the directory type becomes
         * vnd.android.cursor.dir/vnd.garvelin.cgmcarbs.
         */
        public static final String TABLE_NAME = "cgmcarbs";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin." + TABLE_NAME;

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin." + TABLE_NAME;
    }

    /**
     * Answers codes 11 and 12 on the fsfoods path.
     */
    public static final class GKFatSecretFoodIdMetaData extends MetaData implements BaseColumns {


        private GKFatSecretFoodIdMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        /**
         * Only the URI path follows TABLE_NAME. The MIME types here are written out separately, so
         * changing TABLE_NAME leaves "vnd.garvelin.fsfood" as it is.
         */
        static final String TABLE_NAME = "fsfoods";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority()
                + "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.fsfood";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.fsfood";

    }

    /**
     * Answers codes 13 and 14.
     */
    public static final class GKMeterMetaData extends MetaData implements BaseColumns {


        private GKMeterMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        /**
         * Package-private, unlike the public TABLE_NAME constants of the cgmcarbs, weight and
         * blood pressure classes; it feeds the URI path only, so the MIME types keep
         * vnd.garvelin.meter if it changes.
         */
        static final String TABLE_NAME = "meters";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority()
                + "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.meter";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.meter";

    }

    /**
     * Answers codes 15 and 16.
     */
    public static final class GKExerciseMetaData extends MetaData implements BaseColumns {


        private GKExerciseMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        /**
         * Feeds the URI path only; the MIME type names are written out, so a rename here leaves
         * vnd.garvelin.exercise unchanged.
         */
        static final String TABLE_NAME = "exercises";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority()
                + "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.exercise";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.exercise";

    }

    /**
     * Unlike the other meta data classes, this one has a public constructor. onCreate keeps one
     * instance in sGKEventMetaData, which getType reads for code 21.
     */
    public static final class GKEventMetaData extends MetaData implements BaseColumns {


        public GKEventMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        /**
         * Feeds the path and both MIME types, so the item type is
         * vnd.android.cursor.item/vnd.garvelin.events.
         */
        static final String TABLE_NAME = "events";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority()
                + "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin." + TABLE_NAME;

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin." + TABLE_NAME;
    }

    /**
     * onCreate keeps a shared instance in sGKHypoEventMetaData, yet getType builds a new one for
     * codes 22 and 23.
     */
    public static final class GKHypoEventMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKHypoEventMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/hypos");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.hypo";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.hypo";
    }

    /**
     * Answers codes 24 and 25.
     */
    public static final class GKPumpReadingMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKPumpReadingMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/pumpreadings");

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.garvelin.pumpreading";

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin.pumpreading";
    }

    /**
     * Answers codes 26 and 27.
     */
    public static final class GKBolusMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKBolusMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI
                = Uri.parse("content://" + mEventProvider.getAuthority() + "/boluses");

        public final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.garvelin.bolus";

        public final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.garvelin.bolus";
    }

    /**
     * Answers codes 28 and 29.
     */
    public static final class GKExtendedBolusMetaData extends MetaData implements BaseColumns {

        // Prevent instantiation
        private GKExtendedBolusMetaData(EventProvider eventProvider) { super(eventProvider); }

        public final Uri CONTENT_URI
                = Uri.parse("content://" + mEventProvider.getAuthority() + "/extendedboluses");

        public final String CONTENT_TYPE
                = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.garvelin.extendedbolus";

        public final String CONTENT_ITEM_TYPE
                = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.garvelin.extendedbolus";
    }

    /**
     * Answers codes 50 and 51.
     */
    public static final class GKWeightMetaData extends MetaData implements BaseColumns {

        private GKWeightMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        /**
         * Feeds the path and both MIME types. With authority "my.authority" the item type is
         * "vnd.android.cursor.item/vnd.garvelin.weights".
         */
        public static final String TABLE_NAME = "weights";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.garvelin." +
                TABLE_NAME;

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.garvelin." +
                TABLE_NAME;
    }

    /**
     * Answers codes 52 and 53. TABLE_NAME feeds the path and both MIME types, giving
     * vnd.android.cursor.dir/vnd.garvelin.bloodpressures.
     */
    public static final class GKBloodPressureMetaData extends MetaData implements BaseColumns {

        private GKBloodPressureMetaData(EventProvider eventProvider) {
            super(eventProvider);
        }

        public static final String TABLE_NAME = "bloodpressures";

        public final Uri CONTENT_URI = Uri.parse("content://" + mEventProvider.getAuthority() +
                "/" + TABLE_NAME);

        public final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.garvelin." +
                TABLE_NAME;

        public final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
                "/vnd.garvelin." + TABLE_NAME;
    }


    /**
     * Static, so every instance of every subclass in the process shares it, and whichever onCreate
     * ran last replaces it. It stays null until the first onCreate.
     */
    public static GKEventMetaData sGKEventMetaData;

    /**
     * Set alongside sGKEventMetaData in onCreate; getType does not read it.
     */
    public static GKHypoEventMetaData sGKHypoEventMetaData;

    /**
     * Must return the authority this provider answers to. Every URI and matcher pattern here is
     * built from it, and it is already called during onCreate.
     */
    public abstract String getAuthority();

    /**
     * Runs once per provider instance; the superclass result is ignored and this always reports
     * success.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();

        // Built before the matcher. Both constructors call getAuthority, so an exception there
        // stops onCreate before any URI pattern is registered.
        sGKEventMetaData = new GKEventMetaData(this);
        sGKHypoEventMetaData = new GKHypoEventMetaData(this);
        // Replaces the static matcher, so after this call getType can resolve URIs for this
        // provider's authority.
        createUriMatcher();
        return true;
    }

    public void createUriMatcher(){
        // Create and initialize URI matcher.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Codes are not in ascending order. Each must equal the case label getType uses for the
        // same path, so changing one means changing both.
        sUriMatcher.addURI(getAuthority(), "foods", 1);
        sUriMatcher.addURI(getAuthority(), "foods/*", 2);
        // cgmcarbs registers no item pattern, so cgmcarbs/<segment> does not match and getType
        // throws for it.
        sUriMatcher.addURI(getAuthority(), "cgmcarbs", 9);
        sUriMatcher.addURI(getAuthority(), "injectablemedications", 3);
        sUriMatcher.addURI(getAuthority(), "injectablemedications/*", 4);
        sUriMatcher.addURI(getAuthority(), "insulins", 30);
        sUriMatcher.addURI(getAuthority(), "insulins/*", 31);
        sUriMatcher.addURI(getAuthority(), "oralmedications", 32);
        sUriMatcher.addURI(getAuthority(), "oralmedications/*", 33);
        sUriMatcher.addURI(getAuthority(), "othermedications", 34);
        sUriMatcher.addURI(getAuthority(), "othermedications/*", 35);
        sUriMatcher.addURI(getAuthority(), "readings", 5);
        sUriMatcher.addURI(getAuthority(), "readings/*", 6);
        sUriMatcher.addURI(getAuthority(), "notes", 7);
        sUriMatcher.addURI(getAuthority(), "notes/*", 8);
        sUriMatcher.addURI(getAuthority(), "fsfoods", 11);
        sUriMatcher.addURI(getAuthority(), "fsfoods/*", 12);
        sUriMatcher.addURI(getAuthority(), "hypos", 22);
        sUriMatcher.addURI(getAuthority(), "hypos/*", 23);
        sUriMatcher.addURI(getAuthority(), "meters", 13);
        sUriMatcher.addURI(getAuthority(), "meters/*", 14);
        sUriMatcher.addURI(getAuthority(), "exercises", 15);
        sUriMatcher.addURI(getAuthority(), "exercises/*", 16);
        sUriMatcher.addURI(getAuthority(), "pumpreadings", 24);
        sUriMatcher.addURI(getAuthority(), "pumpreadings/*", 25);
        sUriMatcher.addURI(getAuthority(), "boluses", 26);
        sUriMatcher.addURI(getAuthority(), "boluses/*", 27);
        sUriMatcher.addURI(getAuthority(), "extendedboluses", 28);
        sUriMatcher.addURI(getAuthority(), "extendedboluses/*", 29);
        // events registers only the bare path, code 21; events/<segment> does not match.
        sUriMatcher.addURI(getAuthority(), "events", 21);
        sUriMatcher.addURI(getAuthority(), "weights", 50);
        sUriMatcher.addURI(getAuthority(), "weights/*", 51);
        sUriMatcher.addURI(getAuthority(), "bloodpressures", 52);
        sUriMatcher.addURI(getAuthority(), "bloodpressures/*", 53);
        // Ketones use 58 and 59. A new pair needs codes that no other path here uses, or getType
        // could not tell the tables apart.
        sUriMatcher.addURI(getAuthority(),"ketones",  58 );
        sUriMatcher.addURI(getAuthority(), "ketones/*", 59);
    }

    @Override
    public String getType(Uri uri) {
        // Choose the MIME type based on incoming URI pattern
        switch (sUriMatcher.match(uri)) {
            case 5:
                // A new meta data object per call; its field initialisers also rebuild the URI,
                // though only the type string is used.
                return new GKReadingMetaData(this).CONTENT_TYPE;

            case 6:
                return new GKReadingMetaData(this).CONTENT_ITEM_TYPE;

            case 3:
                return new GKInjectableMedicationMetaData(this).CONTENT_TYPE;

            case 4:
                return new GKInjectableMedicationMetaData(this).CONTENT_ITEM_TYPE;

            case 32:
                return new GKOralMedicationMetaData(this).CONTENT_TYPE;

            case 33:
                return new GKOralMedicationMetaData(this).CONTENT_ITEM_TYPE;

            case 30:
                return new GKInsulinMetaData(this).CONTENT_TYPE;

            case 31:
                return new GKInsulinMetaData(this).CONTENT_ITEM_TYPE;

            case 34:
                return new GKOtherMedicationMetaData(this).CONTENT_TYPE;

            case 35:
                return new GKOtherMedicationMetaData(this).CONTENT_ITEM_TYPE;

            case 7:
                return new GKNoteMetaData(this).CONTENT_TYPE;

            case 8:
                return new GKNoteMetaData(this).CONTENT_ITEM_TYPE;
            case 58:
                return new GKKetoneMetaData(this).CONTENT_TYPE;

            case 59:
                return new GKKetoneMetaData(this).CONTENT_ITEM_TYPE;

            case 1:
                return new GKFoodMetaData(this).CONTENT_TYPE;

            case 2:
                return new GKFoodMetaData(this).CONTENT_ITEM_TYPE;

            // Only a directory type exists for cgmcarbs, matching the single pattern registered
            // for it.
            case 9:
                return new GKCgmCarbsMetaData(this).CONTENT_TYPE;

            case 11:
                return new GKFatSecretFoodIdMetaData(this).CONTENT_TYPE;

            case 12:
                return new GKFatSecretFoodIdMetaData(this).CONTENT_ITEM_TYPE;

            case 13:
                return new GKMeterMetaData(this).CONTENT_TYPE;

            case 14:
                return new GKMeterMetaData(this).CONTENT_ITEM_TYPE;

            case 15:
                return new GKExerciseMetaData(this).CONTENT_TYPE;

            case 16:
                return new GKExerciseMetaData(this).CONTENT_ITEM_TYPE;

            // Reads the shared instance from onCreate instead of building one, and returns its
            // item type for the bare events path.
            case 21:
                return sGKEventMetaData.CONTENT_ITEM_TYPE;

            case 22:
                return new GKHypoEventMetaData(this).CONTENT_TYPE;

            case 23:
                return new GKHypoEventMetaData(this).CONTENT_ITEM_TYPE;

            case 24:
                return new GKPumpReadingMetaData(this).CONTENT_TYPE;

            case 25:
                return new GKPumpReadingMetaData(this).CONTENT_ITEM_TYPE;

            case 26:
                return new GKBolusMetaData(this).CONTENT_TYPE;

            case 27:
                return new GKBolusMetaData(this).CONTENT_ITEM_TYPE;

            case 28:
                return new GKExtendedBolusMetaData(this).CONTENT_TYPE;

            case 29:
                return new GKExtendedBolusMetaData(this).CONTENT_ITEM_TYPE;

            case 50:
                return new GKWeightMetaData(this).CONTENT_TYPE;

            case 51:
                return new GKWeightMetaData(this).CONTENT_ITEM_TYPE;

            case 52:
                return new GKBloodPressureMetaData(this).CONTENT_TYPE;

            case 53:
                return new GKBloodPressureMetaData(this).CONTENT_ITEM_TYPE;
            // Covers NO_MATCH, and would also catch a code registered without a matching case; the
            // IllegalArgumentException message carries the full URI.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
