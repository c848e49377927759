/*
 * Exports the user's readings, foods, medications, notes and exercises that are not soft-deleted,
 * plus every meter, from the local database into one CSV text, then writes that text to a dated
 * file in a temporary directory. doInBackground runs all the queries first and returns null when
 * there are no readings. Otherwise it appends one headed section per record type in a fixed order,
 * each helper taking and returning the running progress count, and ends with a checksum line.
 * onPostExecute turns the text into a file or an error, and the start, progress and outcome all
 * reach the TaskListener on the main thread.
 */
package com.garvelin.library.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKExercise;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKNote;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.meds.GKInjectableMedication;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.library.R;
import com.garvelin.library.utilities.ReadingDisplayUtil;
import com.garvelin.localpersistence.util.FileUtility;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.j256.ormlite.stmt.Where;

import app.preferences.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateUserCsvTask extends AsyncTask<Void, Integer, String> {

    /**
     * Event timestamps show the month abbreviation, a two-digit day, the year and 12-hour time
     * with AM/PM. Locale.US keeps month names and markers in English whatever the device language.
     */
    private static final String ENTRY_DATE_FORMAT = "MMM dd, yyyy h:mm a";

    /**
     * The output file is named prefix-date.csv, such as Data-yyyy-MM-dd.csv with the local day
     * filled in, so a second export on the same day writes to the same name.
     */
    private static final String CSV_FILE_NAME_PREFIX = "Data";
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd";

    // Meter headers
    private static final String METER_CSV_HEADER = "Meter Serial Number,Type,First Sync Date";
    // Reading headers
    private static final String READING_CSV_HEADER = "Reading Timestamp,Bg,Meal Tag,Controlled";
    // Medication headers
    private static final String MEDICATION_CSV_HEADER = "Medication Timestamp,Name,Value,Unit";
    // Food headers
    private static final String FOOD_CSV_HEADER = "Food Timestamp,Name,Carbs,Calories,Fat";
    // Note headers
    private static final String NOTE_CSV_HEADER = "Note Timestamp,Value";
    // Exercise headers
    private static final String EXERCISE_CSV_HEADER = "Exercise Timestamp,Name,Intensity,Duration";

    private static final String CONTROLLED_YES = "YES";
    private static final String CONTROLLED_NO = "NO";

    private final Activity activity;
    private final TaskListener<File> taskListener;

    private final Logging logger;

    private final GarvelinDatabaseHelper databaseHelper;

    /**
     * There are two formatter instances: the local one is used only in onPostExecute on the main
     * thread, and the GMT one only in doInBackground. No SimpleDateFormat is therefore used from
     * two threads.
     */
    private final SimpleDateFormat fileDateFormatLocal;
    private final SimpleDateFormat eventDateFormatGMT;

    private final BloodGlucoseUnits bloodGlucoseUnits;

    /**
     * The database helper and the unit preference are read from the activity up front; the
     * activity itself is kept for strings, toasts and the output directory.
     */
    public CreateUserCsvTask(Activity activity, TaskListener<File> taskListener) {
        this.activity = activity;
        this.taskListener = taskListener;

        logger = Logging.getLogger(getClass().getSimpleName());

        databaseHelper = DatabaseHelper.getHelper(activity);

        fileDateFormatLocal = new SimpleDateFormat(FILE_DATE_FORMAT, Locale.US);
        eventDateFormatGMT = new SimpleDateFormat(ENTRY_DATE_FORMAT, Locale.US);
        eventDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        // Read once here, so every reading in one export uses the same unit even if the setting
        // changes while the task runs.
        bloodGlucoseUnits = AppPreferences.getUnitPreferences(activity);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listener is told of the start
        // before any progress arrives.
        taskListener.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Starts with the readings header; every later section adds a blank line and its own
        // header.
        StringBuilder csvData = new StringBuilder(READING_CSV_HEADER + "\n");

        try {
            // Query for database data
            List<GKReading> readings = databaseHelper.getReadingDao().queryBuilder().orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query();

            databaseHelper.getKetoneDao().queryBuilder().orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query();

            // Foods must also have carbs between 0 and 1000. SQL BETWEEN includes both ends, and a
            // food whose carbs is NULL does not match.
            List<GKFood> foods = databaseHelper.getFoodDao().queryBuilder().orderBy("timestamp", false)
                    .where()
                    .between("carbs", 0D, 1000)
                    .and()
                    .eq("softDeleted", false)
                    .query();

            // Query for medications
            Where<GKInjectableMedication, String> where = databaseHelper.getInjectableMedicationDao().queryBuilder().where()
                    .eq("softDeleted", false);

            List<GKMedication> medications = databaseHelper.queryMedications("timestamp",
                    false,
                    where);

            List<GKNote> notes = databaseHelper.getNoteDao().queryBuilder().orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query();

            List<GKExercise> exercises = databaseHelper.getExerciseDao().queryBuilder().orderBy("timestamp", false)
                    .where()
                    .eq("softDeleted", false)
                    .query();

            // Meters are sorted by first sync date, newest first, and are not filtered on a
            // deleted flag.
            List<GKMeter> meters = databaseHelper.getMeterDao().queryBuilder().orderBy("firstsyncdate", false).query();

            // All queries have already run at this point. With no readings the task returns null,
            // and onPostExecute reports the no-readings error instead of writing a file, even if
            // the other lists have rows.
            if (readings.size() == 0) {
                return null;
            }

            int count = readings.size() + foods.size() + medications.size() + notes.size() + meters.size();

            // Each section helper takes the running count and returns it raised by its row count,
            // so the numbers keep rising across sections.
            int progress = 0;

            // The first update carries two values, 0 and the total, so the listener can size its
            // display; every later update carries only the running count.
            publishProgress(progress, count);

            // Readings (normal sugars, high sugars, low sugars)
            progress = addReadingsToCsv(csvData, readings, progress);

            // Food
            progress = addFoodsToCsv(csvData, foods, progress);

            // Medications
            progress = addMedicationsToCsv(csvData, medications, progress);

            // Note
            progress = addNotesToCsv(csvData, notes, progress);

            // Exercise
            progress = addExercisesToCsv(csvData, exercises, progress);

            // Meters
            addMetersToCsv(csvData, meters, progress);

            // Must run last, because the checksum covers everything appended before it.
            addChecksumToCsv(csvData);
        } catch (SQLException e) {
            // doInBackground runs on a worker thread, so the toast is posted to the main thread.
            // The text built so far is still returned below and written by onPostExecute.
            activity.runOnUiThread(() -> Toast.makeText(
                    activity.getBaseContext(),
                    "Error generating CSV",
                    Toast.LENGTH_SHORT).show());
            logger.e(Logging.Tags.NONE, "Error generating CSV", e);
        }

        return csvData.toString();
    }

    /**
     * Appends the label first, then the checksum of all text including that label as two uppercase
     * hex digits. The final newline is not covered.
     */
    private void addChecksumToCsv(StringBuilder csvData) {
        csvData.append("\n\nChecksum:");
        csvData.append(String.format(Locale.US, "%02X", computeZeroChecksum(csvData)));
        csvData.append("\n");
    }

    /**
     * Each row is the quoted GMT timestamp, the bg text and the meal-tag label, followed by an
     * empty last column; there is one progress update per reading.
     */
    private int addReadingsToCsv(StringBuilder csvData, List<GKReading> readings, int progress) {
        for (GKReading reading : readings) {
            String bg = getBgString(reading);

            // 'Reading Timestamp,Bg,Meal Tag,Controlled
            csvData.append("\"");
            csvData.append(eventDateFormatGMT.format(reading.timestampGMT));
            csvData.append("\",");
            csvData.append(bg); // blood glucose value
            csvData.append(",");
            csvData.append(reading.getStringLabelForMealTag());
            csvData.append(",");

            // Next line
            csvData.append("\n");

            progress++;
            publishProgress(progress);
        }

        return progress;
    }

    /**
     * The HI and LO values become the localized high and low strings. Any other value is converted
     * to the preferred unit, and an unset unit logs an error and yields an empty cell.
     */
    private String getBgString(GKReading reading) {
        String bg;
        if (reading.bg.equals(GKReading.BG_VALUE_HI)) {
            bg = activity.getString(R.string.bg_high);
        } else if (reading.bg.equals(GKReading.BG_VALUE_LO)) {
            bg = activity.getString(R.string.bg_low);
        } else {
            if (bloodGlucoseUnits == BloodGlucoseUnits.MGDL) {
                bg = ReadingDisplayUtil.getBgMgdl(reading.getBgValue()).toString();
            } else if (bloodGlucoseUnits == BloodGlucoseUnits.MMOL) {
                bg = ReadingDisplayUtil.getBgMmol(reading.getBgValue()).toString();
            } else {
                logger.e(Logging.Tags.NONE, "BloodGlucoseUnits not set.");
                bg = "";
            }
        }
        return bg;
    }

    /**
     * Each row is the quoted timestamp followed by the quoted name, carbs, calories and fat. Null
     * fields become empty.
     */
    private int addFoodsToCsv(StringBuilder csvData, List<GKFood> foods, int progress) {
        // The leading newline leaves a blank line after the previous section's last row.
        csvData.append("\n");
        csvData.append(FOOD_CSV_HEADER);
        csvData.append("\n");

        for (GKFood food : foods) {
            // Only the name goes through quoteField below; carbs, calories and fat are written as
            // plain unquoted strings.
            String name = getFieldIfNotNull(food.name);
            String carbs = getFieldIfNotNull(food.carbs);
            String calories = getFieldIfNotNull(food.calories);
            String fat = getFieldIfNotNull(food.fat);

            // 'Food Timestamp,Name,Carbs,Calories,Fat
            csvData.append("\"");
            csvData.append(eventDateFormatGMT.format(food.timestampGMT));
            csvData.append("\",");
            csvData.append(quoteField(name));
            csvData.append(",");
            csvData.append(carbs);
            csvData.append(",");
            csvData.append(calories);
            csvData.append(",");
            csvData.append(fat);
            csvData.append("\n");
            progress++;
            publishProgress(progress);
        }
        return progress;
    }

    /**
     * Returns toString() of any object, or an empty string for null. For example, a null calories
     * value gives an empty cell between two commas.
     */
    private String getFieldIfNotNull(Object field) {
        if (field != null) {
            return field.toString();
        } else {
            return "";
        }
    }

    /**
     * Quotes a text field and doubles any quote in it, so a comma or quote stays in one column.
     * A null becomes an empty quoted field.
     */
    private String quoteField(String field) {
        // For example, Mac "n" cheese becomes "Mac ""n"" cheese", and a comma inside the quotes no
        // longer splits the cell.
        return "\"" + getFieldIfNotNull(field).replace("\"", "\"\"") + "\"";
    }

    /**
     * A row holds only the timestamp, the quoted name and the value.
     */
    private int addMedicationsToCsv(StringBuilder csvData, List<GKMedication> medications, int progress) {
        csvData.append("\n");
        csvData.append(MEDICATION_CSV_HEADER);
        csvData.append("\n");

        for (GKMedication medication : medications) {
            // 'date,name,value
            csvData.append("\"");
            csvData.append(eventDateFormatGMT.format(medication.timestampGMT));
            csvData.append("\",");
            csvData.append(quoteField(medication.name));
            csvData.append(",");
            csvData.append(medication.value);
            csvData.append("\n");
            progress++;
            publishProgress(progress);
        }
        return progress;
    }

    /**
     * A row is the timestamp, the quoted name, intensity and duration, appended as their string
     * forms.
     */
    private int addExercisesToCsv(StringBuilder csvData, List<GKExercise> exercises, int progress) {
        csvData.append("\n");
        csvData.append(EXERCISE_CSV_HEADER);
        csvData.append("\n");

        for (GKExercise exercise : exercises) {
            // 'date,name,intensity,duration
            csvData.append("\"");
            csvData.append(eventDateFormatGMT.format(exercise.timestampGMT));
            csvData.append("\",");
            csvData.append(quoteField(exercise.name));
            csvData.append(",");
            csvData.append(exercise.intensity);
            csvData.append(",");
            csvData.append(exercise.duration);
            csvData.append("\n");
            progress++;
            publishProgress(progress);
        }
        return progress;
    }

    /**
     * Note text is not quoted; commas are swapped out instead, so the Value column stays a single
     * cell.
     */
    private int addNotesToCsv(StringBuilder csvData, List<GKNote> notes, int progress) {
        csvData.append("\n");
        csvData.append(NOTE_CSV_HEADER);
        csvData.append("\n");

        for (GKNote note : notes) {
            String value = note.getNoteText(activity);
            // For example, ate, then ran is written as ate/ then ran.
            value = value.replace(',', '/');
            // A note that is blank after trimming adds no row but still advances the progress
            // count below.
            if (value.trim().length() > 0) {
                csvData.append("\"");
                csvData.append(eventDateFormatGMT.format(note.timestampGMT));
                csvData.append("\",");
                csvData.append(value);
                csvData.append("\n");
            }
            progress++;
            publishProgress(progress);
        }
        return progress;
    }

    /**
     * This is the last section, so it returns no count.
     */
    private void addMetersToCsv(StringBuilder csvData, List<GKMeter> meters, int progress) {
        csvData.append("\n");
        csvData.append(METER_CSV_HEADER);
        csvData.append("\n");

        for (GKMeter meter : meters) {
            // 'Meter Serial Number,Type,First Sync Date
            csvData.append(meter.serialNumber);
            csvData.append(",");
            csvData.append(quoteField(meter.name));
            csvData.append(",");

            csvData.append("\"");
            // firstSyncTimeGMT goes through new Date, so it is read as milliseconds since the
            // epoch.
            csvData.append(eventDateFormatGMT.format(new Date(meter.firstSyncTimeGMT)));
            csvData.append("\"");

            csvData.append("\n");
            progress++;
            publishProgress(progress);
        }
    }

    /**
     * Returns the negated byte sum cut to one byte, so the byte sum plus the checksum is 0 modulo
     * 256. For example, a sum of 300 gives -300, which as a byte is 212 and prints as D4, and 300
     * + 212 = 512.
     */
    private byte computeZeroChecksum(StringBuilder builder) {
        int total = 0;

        // Uses the same default-charset encoding that onPostExecute uses to write the file, so the
        // checksum matches the bytes on disk up to the label; signed byte values give the same
        // result modulo 256.
        for (byte data : builder.toString().getBytes()) {
            total += data;
        }
        return ((byte) (0 - total));
    }

    @Override
    protected void onPostExecute(String data) {
        // Null means there were no readings; any other string is written out.
        if (data != null) {
            try {
                File csv_dir = FileUtility.getTemporaryDirectory(activity, "csv/", null);

                File output_file = new File(csv_dir, CSV_FILE_NAME_PREFIX + "-" + fileDateFormatLocal.format(DateUtil.getNowLocal()) + ".csv");

                // FileOutputStream replaces any existing file of that name, and try-with-resources
                // closes it before the listener receives the file.
                try (FileOutputStream out = new FileOutputStream(output_file)) {
                    out.write(data.getBytes());
                }

                taskListener.onComplete(output_file);
            } catch (IOException e) {
                Toast.makeText(
                        activity.getBaseContext(),
                        "Unable to create the CSV file, please make sure USB storage is off",
                        Toast.LENGTH_SHORT).show();
                logger.e(Logging.Tags.NONE, "Unable to create the CSV file", e);
                taskListener.onComplete(null);
            }
        } else {
            // The user-facing message comes from a string resource and is wrapped in a plain
            // Exception.
            taskListener.onError(new Exception(activity.getString(R.string.no_readings_for_csv)));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Passes the values through unchanged: first the pair (0, total), then single running
        // counts.
        taskListener.onProgressUpdate(progress);
    }

}
