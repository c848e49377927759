/*
 * Manages files kept in the app's internal storage and the sharing of them through email intents.
 * Temporary CSV, PDF and log outputs live in fixed subfolders under getFilesDir(), and
 * deleteInternalFiles prunes them by age before each export or diagnostics run. The diagnostics
 * path writes a text header and the diagnostics log files into one GZIP stream, AES-encrypts the
 * result into a timestamped log subfolder, and zips it with every file in the audio folder. The
 * zip is then offered to an email app through a FileProvider URI. A separate group of methods
 * writes, reads and deletes a salt file in the same internal directory.
 */
package com.garvelin.localpersistence.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvelin.data.models.Country;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.localpersistence.R;
import com.garvelin.util.DateUtil;
import com.garvelin.util.DeviceConstants;
import com.garvelin.util.GKConfig;
import com.garvelin.util.GarvelinConstants;
import com.garvelin.util.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.preferences.AppPreferences;

public class FileUtility {

    public static final String MICROCONTROLLER_AUDIO_FILE_ROOT = "microcontroller";
    private static final String LOG_FOLDER = "log/";
    private static final int FILE_BUFFER_SIZE = 2048;
    public static final String CSV_FOLDER = "csv/";
    public static final String AUDIO_FOLDER = "audio/";
    public static final String PDF_FOLDER = "pdf/";
    /**
     * Age cutoff in days used when exports and diagnostics prune pdf/, csv/ and log/ before
     * writing new output.
     */
    private static final int RETAIN_TEMPORARY_FILES_DAYS = 5;

    public static final String SALT_FILE_NAME = "migrationData";

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) returns
     * false.
     */
    public static boolean isExternalStorageReadWrite() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static File getDeviceSpecificFile(Context context, String extension, String info){
        return getDeviceSpecificFile(context, extension, info, null);
    }

    /**
     * Builds the name from the device name, an optional "-info" part and the extension, so a
     * device name "Tab" with info "Diagnostics" and extension "zip" gives "Tab-Diagnostics.zip". A
     * null or empty folder puts the file directly in getFilesDir(); any other folder is created on
     * demand first.
     */
    public static File getDeviceSpecificFile(Context context, String extension, String info, String folder) {
        String name = DeviceConstants.friendlyDeviceName()+
                ((info != null) ? String.format("-%s", info) : "") +
                "." +
                extension;
        File dir;
        if (folder != null && folder.length() > 0) {
            dir = getInternalFilesDirectory(context, folder);
        } else {
            dir = context.getFilesDir();
        }
        return new File(dir, name);
    }

    /**
     * Creates the folder, including any missing parents, under internal storage the first time it
     * is asked for. Callers can therefore write into it without checking.
     */
    public static File getInternalFilesDirectory(Context context, String folder) {
        File dir = new File(context.getFilesDir(), folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The returned authority has to match a FileProvider declared by the running app, or
     * getUriForFile in emailFile fails. The kiosk preference is checked first, so it wins when the
     * config check would also match.
     */
    public static String getAuthorityPackage(Context context) {
        String packageName = "logbook";

        if (AppPreferences.KioskPreferences.isKioskMode(context)) {
            packageName = "kiosk";
        } else if (GKConfig.isCro(context)) {
            packageName = "cro";
        }
        return String.format("com.garvelin.%s.FileProvider", packageName);
    }

    static void clearInternalFiles(Context context, int olderThanDays) {
        deleteInternalFiles(context, olderThanDays);
    }

    /**
     * Passes zero days, which deletes everything under pdf/, csv/ and log/ off the main thread.
     * The toast is shown from onPostExecute, which runs on the UI thread once deletion finishes.
     */
    public static void deleteFilesAsynchronously(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                clearInternalFiles(context, 0);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                Toast.makeText(context.getApplicationContext(), R.string.clear_data_done, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Writes the salt to a file. An existing salt file is left unchanged.
     */
    public static void writeSaltToFile(Context context, String salt){
        File file = new File(context.getFilesDir(), SALT_FILE_NAME);
        if (file.exists()){
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(salt.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a salt back from a file.
     */
    public static String readSaltFromFile(Context context){
        // The buffer is sized from File.length(), which is 0 for a missing file. In that case
        // openFileInput throws FileNotFoundException, and it is caught and printed rather than
        // passed on.
        File file = new File(context.getFilesDir(), SALT_FILE_NAME);
        byte[] bytes = new byte[(int)file.length()];
        try (FileInputStream fileInputStream = context.getApplicationContext()
                .openFileInput(SALT_FILE_NAME)) {
            fileInputStream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }

    /**
     * Deletes the salt file if it exists.
     */
    public static void deleteSaltFile(Context context) {
        File file = new File(context.getFilesDir(), SALT_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Runs the whole diagnostics pipeline: build a header, compress it with the log files,
     * encrypt, write to a temporary folder, zip with audio files, then open the email chooser.
     * Each stage reports its own exceptions and carries on, so a failure does not stop the later
     * steps.
     */
    private static void sendDiagnostics(Context context, String garvelinCode) {
        String version = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            EventLogging.logCrashlyticsException(e);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        String created = dateFormat.format(DateUtil.getNowLocal());

        StringBuilder header = new StringBuilder();
        header.append("//////////////////////////////////////////////////////////////\n");
        header.append(String.format("///  Created %s\n", created));
        header.append("///\n");
        header.append(String.format("///  Garvelin Code:  %s\n", garvelinCode));
        header.append(String.format("///  Version:      %s\n", version));
        header.append("///  Version code: " + versionCode + "\n");
        header.append(String.format("///  DISPLAY:      %s\n", Build.DISPLAY));
        header.append(String.format("///  PRODUCT:      %s\n", Build.PRODUCT));
        header.append(String.format("///  DEVICE:       %s\n", Build.DEVICE));
        header.append("///  SDK:          " + Build.VERSION.SDK_INT + "\n");
        header.append(String.format("///  MANUFACTURER: %s\n", Build.MANUFACTURER));
        header.append(String.format("///  BRAND:        %s\n", Build.BRAND));
        header.append(String.format("///  MODEL:        %s\n", Build.MODEL));
        header.append(String.format("///  Friendly:     %s\n", DeviceConstants.friendlyDeviceName()));
        header.append("//////////////////////////////////////////////////////////////\n\n");

        byte[] compressed = null;
        try {
            // Diagnostics logging is shut down while its files are read, and is always
            // reinitialized in the finally block, even when compression throws.
            Logging.shutdownDiagnostics();
            String contents = header.toString();
            // The initial buffer capacity is an estimate: the header's character count plus the
            // byte lengths of both log files. Compressed output is usually smaller, so the stream
            // seldom has to grow.
            int len = contents.length();
            File backupDiagnosticsFile = new File(Logging.getDiagnosticsBackupFilePath());
            if (backupDiagnosticsFile.exists()) {
                len += backupDiagnosticsFile.length();
            }
            File diagnosticsFile = new File(Logging.getDiagnosticsFilePath());
            if (diagnosticsFile.exists()) {
                len += diagnosticsFile.length();
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(len);
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
            // The header goes into the stream first, then the backup file, then the current file,
            // so all three come out as one continuous text.
            gzipCompress(contents, gzipStream);

            if (backupDiagnosticsFile.exists()) {
                logger.d("Compressing diagnostics file " + backupDiagnosticsFile.getAbsolutePath());
                gzipCompress(backupDiagnosticsFile, gzipStream);
            }
            if (diagnosticsFile.exists()) {
                logger.d("Compressing diagnostics file " + diagnosticsFile.getAbsolutePath());
                gzipCompress(diagnosticsFile, gzipStream);
            }
            // finish() writes the GZIP trailer. toByteArray() is only taken after close, so the
            // returned bytes form a complete archive.
            gzipStream.finish();
            gzipStream.close();
            compressed = byteStream.toByteArray();
            byteStream.close();
            logger.d("Compressed " + len + " characters to " + compressed.length + " bytes");
        } catch (Exception e) {
            EventLogging.logCrashlyticsException(e);
        } finally {
            Logging.initializeDiagnostics(context);
        }

        logger.d("Encrypt data");

        File encrypted = null;

        if (compressed != null) {
            SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String filename = "Diagnostics-" + filenameFormat.format(DateUtil.getNowLocal());
            // Files in the temporary folders that are older than the retention period are removed
            // before the new encrypted file is written under log/.
            deleteInternalFiles(context, RETAIN_TEMPORARY_FILES_DAYS);

            byte[] encryptedData = aesEncryptData(compressed, GarvelinConstants.DIAGNOSTICS_KEY);

            // A null subfolder gives a fresh folder named after the current milliseconds. Each run
            // therefore writes into its own directory, for example
            // log/123456789/Diagnostics-yyyy-MM-dd.
            File outputFolder = getTemporaryDirectory(context, LOG_FOLDER, null);
            encrypted = new File(outputFolder, filename);
            try (FileOutputStream fileOutputStream = new FileOutputStream(encrypted)) {
                fileOutputStream.write(encryptedData);
                fileOutputStream.flush();
            } catch (Exception e) {
                EventLogging.logCrashlyticsException(e);
            }
        }
        logger.d("Zip up all files");

        File audioDir = FileUtility.getInternalFilesDirectory(context, AUDIO_FOLDER);
        int countAudioFiles = FileUtility.directoryChildCount(audioDir);
        int numFiles = countAudioFiles + 1;
        // Slot 0 holds the encrypted diagnostics file and slots 1 to n hold the audio files. With
        // 3 audio files the array has 4 entries.
        File[] files = new File[numFiles];
        files[0] = encrypted;
        File[] audioFiles = audioDir.listFiles();
        if (audioFiles != null) {
            System.arraycopy(audioFiles, 0, files, 1, countAudioFiles);
        }
        File zipFile = FileUtility.getDeviceSpecificFile(context, "zip", "Diagnostics");
        if (zipFile != null && numFiles > 0 ) {
            try {
                logger.d("Create zip file");
                if (createZipFile(zipFile, files)) {
                    String subject = context.getString(R.string.email_diagnostics_subject);
                    String country = AppPreferences.getGKUser(context).countryOfResidence;
                    // Falls back to "usa" when the user has no country of residence, so a support
                    // address can always be looked up.
                    country = (country != null) ? country : "usa";
                    String[] recipients = {Country.getAppBasedSupportEmail(context, country)};
                    logger.d("Email diagnostics file");
                    emailFile(context, zipFile, subject, "application/octet-stream", context.getString(R.string.send_diagnostics_intent_chooser), recipients);
                } else {
                    logger.e(Logging.Tags.NONE, "Failed to create Zip file " + zipFile.getAbsolutePath());
                }
            } catch (Exception e) {
                EventLogging.logCrashlyticsException(e);
            }
        }
    }

    /**
     * Uses the stored user's code in the diagnostics header.
     */
    public static void sendDiagnostics(Context context) {
        sendDiagnostics(context, AppPreferences.getGKUser(context).garvelinCode);
    }

    public static void sendCsvFileByEmail(Context context, File csvFile) {
        deleteInternalFiles(context, RETAIN_TEMPORARY_FILES_DAYS);
        emailFile(context, csvFile, context.getString(R.string.email_export_subject), "text/csv", "Export CSV");
    }

    public static void sendPdfFileByEmail(Context context, File pdfFile) {
        deleteInternalFiles(context, RETAIN_TEMPORARY_FILES_DAYS);
        emailFile(context, pdfFile, context.getString(R.string.garvelin_logbook_pdf_export), "application/pdf", "Export PDF");
    }

    public static void emailFile(Context context, File file, String subject, String mimeType, String chooserTitle) {
        emailFile(context, file, subject, mimeType, chooserTitle, null);
    }

    /**
     * The file is shared through a FileProvider content URI rather than a file path.
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it. Recipients are only filled in
     * when given, which the diagnostics path does.
     */
    private static void emailFile(Context context, File file, String subject, String mimeType, String chooserTitle, String[] recipients) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.setType(mimeType);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileProvider.getUriForFile(context, getAuthorityPackage(context), file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + context.getString(R.string.email_legal));

        if (recipients != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        try {
            context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
        } catch (ActivityNotFoundException ex) {
            EventLogging.logCrashlyticsException(ex);
            Toast.makeText(context, R.string.email_no_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike getInternalFilesDirectory, this creates a nested folder under base, which itself is
     * created through mkdirs if missing.
     */
    public static File getTemporaryDirectory(Context context, String folder, String subfolder) {
        File base = new File(context.getFilesDir(), folder);
        if (subfolder == null) {
            subfolder = String.valueOf(System.currentTimeMillis());
        }
        File temp = new File(base, subfolder);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * Returns 0 for a plain file, a missing path, or a directory whose listing fails (listFiles
     * returns null). Callers can use it as a combined existence and emptiness check.
     */
    private static int directoryChildCount(File dir) {
        int numChildren = 0;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                numChildren = children.length;
            }
        }
        return numChildren;
    }

    /**
     * Only the children are considered for deletion; dir itself always stays. daysOld is passed
     * through unchanged to every level.
     */
    public static void deleteDirectoryContents(File dir, int daysOld) {
        int numChildren = directoryChildCount(dir);
        if (numChildren > 0) {
            File[] children = dir.listFiles();
            for (File child: children) {
                deleteFileSystemObject(child, daysOld);
            }
        }
    }

    /**
     * An object qualifies when daysOld is 0 or its lastModified time is before now minus daysOld
     * days. With daysOld 5, anything touched in the last five days is kept. A qualifying directory
     * is emptied recursively first and only deleted if nothing is left. A newer file inside it
     * therefore keeps the directory alive.
     */
    private static void deleteFileSystemObject(File fso, int daysOld) {
        if (daysOld == 0 || fso.lastModified() < System.currentTimeMillis() - (daysOld * DateUtil.MILLISECONDS_PER_DAY)) {
            int numChildren = directoryChildCount(fso);
            if (numChildren > 0) {
                File[] children = fso.listFiles();
                for (File child: children) {
                    deleteFileSystemObject(child, daysOld);
                }
            }
            // File.delete() removes only empty directories, so this check runs after the recursion
            // rather than before it.
            if (fso.isFile() || directoryChildCount(fso) == 0) {
                logger.d("Deleting " + fso.getAbsolutePath());
                fso.delete();
            }
        }
    }

    private static void deleteInternalFiles(Context context, int olderThanDays) {
        File pdfDir = getInternalFilesDirectory(context, PDF_FOLDER);
        File csvDir = getInternalFilesDirectory(context, CSV_FOLDER);
        File logDir = getInternalFilesDirectory(context, LOG_FOLDER);
        deleteDirectoryContents(pdfDir, olderThanDays);
        deleteDirectoryContents(csvDir, olderThanDays);
        deleteDirectoryContents(logDir, olderThanDays);
    }

    /**
     * Writes the string in slices of FILE_BUFFER_SIZE characters. A 5000-character header becomes
     * the slices 0-2048, 2048-4096 and 4096-5000. Each slice is encoded with the default charset.
     */
    private static void gzipCompress(String contents, GZIPOutputStream gzipStream) throws IOException {
        int view = FILE_BUFFER_SIZE;
        int offset = 0;
        int len = contents.length();
        while (offset < len) {
            int end = offset + view;
            if (end > len) {
                end = len;
            }
            gzipStream.write(contents.substring(offset, end).getBytes());
            offset = end;
        }
    }

    /**
     * Copies the file line by line and rewrites every line ending as "\n". Read errors are logged
     * rather than thrown, so the stream may hold only part of the file and compression carries on.
     */
    private static void gzipCompress(File file, GZIPOutputStream gzipStream) throws IOException {
        try (FileInputStream fileStream = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(fileStream);
             BufferedReader rd = new BufferedReader(reader)) {

            String line;

            while ((line = rd.readLine()) != null) {
                gzipStream.write((line+"\n").getBytes());
            }
        } catch (Exception e) {
            EventLogging.logCrashlyticsException(e);
            logger.e("Error reading diagnostics file [" + file.getAbsolutePath() + "]", e);
        }
    }

    /**
     * Returns null when any step fails. With PKCS7 padding, the output is the input length rounded
     * up to the next multiple of 16, with a full block added when the input is already aligned:
     * 100 bytes give 112, 32 bytes give 48.
     */
    private static byte[] aesEncryptData(byte[] data, byte[] key) {

        byte[] encryptedData = null;

        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            // The 16-byte IV is fixed and all zeros, so every call uses the same IV.
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0x00);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            encryptedData = cipher.doFinal(data);

        } catch (Exception e) {
            EventLogging.logCrashlyticsException(e);
        }

        return encryptedData;
    }

    /**
     * Returns true only if at least one entry was written and no IOException happened. An
     * IOException thrown while opening or copying any source file, including a duplicate entry
     * name, ends the loop and returns false. An empty array returns false but still leaves an
     * empty zip file behind.
     */
    public static boolean createZipFile(File file, File[] files) throws IOException {

        boolean success = false;

        byte buffer[] = new byte[FILE_BUFFER_SIZE];

        try (FileOutputStream dest = new FileOutputStream(file);
            BufferedOutputStream buf = new BufferedOutputStream(dest);
            ZipOutputStream out = new ZipOutputStream(buf)) {

            for(File f : files) {
                try (FileInputStream fi = new FileInputStream(f);
                     BufferedInputStream origin = new BufferedInputStream(fi, buffer.length)) {

                    // Entries are named by file name only, so files from different folders end up
                    // side by side at the root of the archive.
                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);

                    int count;

                    while((count = origin.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                    success = true;

                }
            }
        } catch (IOException e) {
            success = false;
            EventLogging.logCrashlyticsException(e);
        }
        return success;
    }

    /**
     * Every line gets "\n" appended, so the result always ends with a newline when the asset is
     * not empty, and any other line separators become "\n". Errors opening or reading the asset
     * are passed on to the caller.
     */
    public static String readAssetsFile(Context ctx, String fileName)
            throws IOException {
        StringBuilder returnString = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(ctx.getAssets().open(fileName)));) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                returnString.append(line);
                returnString.append("\n");
            }
        }
        return returnString.toString();
    }

    /**
     * Shared by all the static methods above. Although it is declared last, it is initialized
     * along with the class before any of those methods run.
     */
    private static final Logging logger = Logging.getLogger(FileUtility.class.getSimpleName());
}
