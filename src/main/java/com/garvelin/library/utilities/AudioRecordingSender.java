/*
 * Bundles the recorder's audio samples into a zip and opens an email for it through FileUtility,
 * optionally after a yes/no prompt. Storage, zip and email failures are logged and end the attempt
 * rather than being thrown.
 */
package com.garvelin.library.utilities;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.metersync.audio.AudioSampleRecorder;
import com.garvelin.library.R;
import com.garvelin.localpersistence.util.FileUtility;
import com.garvelin.util.Logging;

import java.io.File;
import java.io.IOException;

class AudioRecordingSender {
    private final Logging logger = Logging.getLogger(getClass().getSimpleName());
    private final Activity activity;
    private final AudioSampleRecorder audioSampleRecorder;

    public AudioRecordingSender(Activity activity, AudioSampleRecorder audioSampleRecorder) {
        this.activity = activity;
        this.audioSampleRecorder = audioSampleRecorder;
    }

    private void createAndEmailZip() {
        // Checked again here because the prompt path reaches this method only after the user taps
        // Yes.
        if (audioSampleRecorder.recordingCount() == 0) {
            logger.w(Logging.Tags.NONE, "AudioSampleRecorder contains no recordings.");
            return;
        }

        // Save recordings to storage
        File[] recordingFiles;
        try {
            recordingFiles = audioSampleRecorder.saveRecordingsToStorage(activity, null);
        } catch (IOException e) {
            logger.e(Logging.Tags.NONE, "Error writing results file.", e);
            return;
        }
        // The saved file references are copied into a separate array that is passed to the zip
        // step.
        File[] filesToZip = new File[recordingFiles.length];
        for (int i = 0; i < recordingFiles.length; i++) {
            filesToZip[i] = recordingFiles[i];
        }

        // Create zip file
        File zipFile = FileUtility.getDeviceSpecificFile(activity, "zip", null);
        try {
            if (FileUtility.createZipFile(zipFile, filesToZip)) {
                logger.i(Logging.Tags.NONE, "Emailing "+zipFile.getPath()+" ...");
                FileUtility.emailFile(
                        activity,
                        zipFile,
                        zipFile.getName(),
                        "application/zip",
                        "Email ZIP");
            } else {
                logger.e(Logging.Tags.NONE,
                        "Failed to create Zip file "+zipFile.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.e(Logging.Tags.NONE,
                    "Error creating Zip file "+zipFile.getAbsolutePath(), e);
        }
    }

    public void emailOutput(boolean askFirst) {
        // With no recordings nothing happens, not even the prompt.
        if (audioSampleRecorder.recordingCount() == 0) {
            logger.d(Logging.Tags.NONE, "No recordings to send.");
            return;
        }

        if (askFirst) {
            // Built on the UI thread, so emailOutput can be called from any thread; Yes runs the
            // zip and email from the click callback.
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.save_send_recording);
                builder.setPositiveButton(R.string.yes, (dialog, which) -> createAndEmailZip());
                // No only closes the prompt and leaves the recordings untouched.
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        } else {
            createAndEmailZip();
        }
    }
}
