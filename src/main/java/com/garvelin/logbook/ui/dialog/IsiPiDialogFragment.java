/*
 * Shows a full-screen dialog with the prescribing-information PDF for a title passed through
 * newInstance. onCreateView maps the title to a PDF base name and looks for a file cached earlier
 * on the same day. If there is none, it downloads the file with FileDownloadTask, writes the bytes
 * to that same cache path and passes the file to renderPdf. Each failure hides the spinner and
 * shows an alert whose button sends the activity back. Both the system back key and the on-screen
 * back button go only to the listener set through setListener. onResume logs an access event and
 * sets the title text.
 */
package com.garvelin.logbook.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvelin.data.models.Country;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.localpersistence.util.FileUtility;
import com.garvelin.logbook.R;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.retrofit2.FileDownloadTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import app.preferences.AppPreferences;

import retrofit2.Retrofit;

public class IsiPiDialogFragment extends DialogFragment {

    /*
    INTERFACE FOR LISTENING TO ISI/PI DISMISS BUTTON BEING CLICKED
     */
    public interface PiDialogFragmentOnBackPressedListener {
        /**
         * Called by the dialog's back-key handler and by the back button's click listener; with no
         * listener set, both do nothing.
         */
        void onBackPressed();
    }

    /*
    CONSTANTS
     */
    private static final Logging logger = Logging.getLoggerForThisClass();
    /**
     * Used both in the download path and in the cached file name.
     */
    private static final String PDF_EXTENSION = ".pdf";
    private static final String PDF_FILE_NAME_PREFIX = "isi_pdf";

    /*
    MEMBER VARIABLES
     */
    private ProgressBar mSpinner;
    /**
     * A text view that acts as the title bar; onResume fills it from mRequestedPdf.
     */
    private GarvelinTextView mFakeToolbar;
    private ImageView mBackButton;
    /**
     * The mapped PDF base name, or null when the arguments hold no title; null makes onCreateView
     * show the error alert and skip both the cache lookup and the download.
     */
    private String mRequestedPdf;
    /**
     * Source label taken from the arguments and sent with the access analytics event.
     */
    private String mSource;
    /**
     * The file written after a successful download, or null when writing it failed.
     */
    private File mDownloadedpdf;
    private PiDialogFragmentOnBackPressedListener mListener;


    private void readPdfName() {
        // The title first goes through StringUtility.stripStringOfTMSymbol and is then mapped by
        // getPdfName.
        String title = getArguments().getString("bundle_isi_title_string");
        mRequestedPdf = title == null ? null : getPdfName(StringUtility.stripStringOfTMSymbol(title));
    }

    /**
     * Runs on every onResume, so the ACCESSED_PI event is logged each time the fragment resumes;
     * with no arguments, the source sent is whatever mSource already holds.
     */
    private void checkArguments() {
        if (getArguments() != null) {
            readPdfName();
            mSource = getArguments().getString("bundle_isi_source");
        }
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_PI, EventLoggingConstants.EventProperty.SOURCE_LOWERCASE, mSource);
    }

    /*
    INIT & LIFE CYCLE METHODS
     */
    public static IsiPiDialogFragment newInstance(String title, String source) {
        // The bundle keys must match the ones read in readPdfName and checkArguments.
        IsiPiDialogFragment fragment = new IsiPiDialogFragment();
        Bundle args = new Bundle();
        args.putString("bundle_isi_title_string", title);
        args.putString("bundle_isi_source", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onBackPressed is overridden without calling super, so the back key never closes the
        // dialog by itself; it closes only if the listener does so.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                if(null != mListener) {
                    mListener.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_isi_pi_webview, container, false);

        mFakeToolbar = root.findViewById(R.id.fake_toolbar_title);
        // This runs before the view is returned because DialogFragment sets the dialog's content
        // only after onCreateView, and a window feature cannot be requested once content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        mBackButton = root.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(v -> {
            if(null != mListener) {
                mListener.onBackPressed();
            }
        });

        mSpinner = root.findViewById(R.id.spinner);
        // onCreateView runs before onResume, so the name is read here rather than waiting for
        // checkArguments.
        readPdfName();

        if (mRequestedPdf == null) {
            logger.e("Something fatally wrong happened, pi fragment started without medication in bundle");
            mSpinner.setVisibility(View.GONE);
            showErrorDialog();
            return root;
        }

        // This only builds today's cache path; the file may not exist yet.
        final File existingFile = checkForExistingFile();

        // A hit happens only when the file was written earlier on the same local date, because the
        // date is part of both the folder and the file name.
        if (existingFile.exists()) {
            logger.d("existingFile exists, rendering pdf");
            renderPdf(existingFile);
        } else {
            final Retrofit retrofit = RetrofitUtil.createCustomRetrofitForFileDownload("https://www.pi-docs.example/");
            ApiListener<InputStream> listener = new ApiListener<InputStream>() {
                @Override
                public void onError(Throwable e) {
                    logger.e("error downloading file");
                    mSpinner.setVisibility(View.GONE);
                    showErrorDialog();
                }

                @Override
                public void onPreExecute() {
                    // The spinner stays visible until an error path hides it.
                    mSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(InputStream response) {
                    logger.d("onSuccess of file download");
                    // writeResponseBodyToDisk closes the stream on every path and returns null on
                    // any exception.
                    mDownloadedpdf = writeResponseBodyToDisk(response);
                    if (mDownloadedpdf != null) {
                        renderPdf(mDownloadedpdf);
                    } else {
                        logger.e("error writing pdf to disk from InputStream");
                        mSpinner.setVisibility(View.GONE);
                        showErrorDialog();
                    }

                }
            };
            // The request path is the mapped name plus ".pdf", so a title that maps to "foo"
            // fetches "foo.pdf".
            new FileDownloadTask(retrofit).execute(listener, mRequestedPdf.toLowerCase() + PDF_EXTENSION);
        }
        return root;
    }

    private void renderPdf(File pdfFile) {
    }

    @Override
    public void onStart() {
        // DialogFragment shows its dialog in super.onStart, so the window is stretched to fill the
        // screen only after that call.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkArguments();

        if (mRequestedPdf != null) {
            // The title text is derived from the mapped PDF name, not from the raw title argument.
            mFakeToolbar.setText(LocalizedExtensionsKt.getPrescribingInfoString(mRequestedPdf));
        }
    }

    public void setListener(PiDialogFragmentOnBackPressedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        new EventLogging.ParamMap()
                .put(EventLoggingConstants.EventProperty.SOURCE, mSource);
    }

/*
HELPER METHODS
 */

    // Maps a medication name to the name of its prescribing info PDF
    private String getPdfName(String medString) {
        // The checks run in order and the first substring match wins, so a title containing both
        // "mix" and "xul" takes the "mix" branch. A title that matches none, such as "Foo", falls
        // back to its lowercase form, "foo".
        String lowerCase = medString.toLowerCase();
        if (lowerCase.contains("mix")) {
            return "novologmix7030";
        } else if (lowerCase.contains("xul")) {
            return "xultophy10036";
        } else if (lowerCase.contains("novolin 70/30")) {
            return "novolin7030";
        } else if (lowerCase.contains("novolin n")) {
            return "novolinn";
        } else if (lowerCase.contains("novolin r")) {
            return "novolinr";
        }
        return medString.toLowerCase();
    }

    private void showErrorDialog() {
        // When the fragment is detached, getContext returns null and no alert is shown. The
        // message includes the support email for the user's country of residence.
        Context context = getContext();
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.pi_pdf_error, Country.getSupportEmail(AppPreferences.getGKUser(context).countryOfResidence)))
                    .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().onBackPressed())
                    .show();
        }
    }

    // Writes the downloaded pdf into today's temporary directory
    private File writeResponseBodyToDisk(InputStream responseBody) {
        // The whole stream is read into memory before the file is opened. On any exception the
        // partly written file is deleted and null is returned.
        File myNewFile = null;

        try {
            byte[] pdfInBytes = readPDFStreamIntoBytes(responseBody);
            // The date format, folder and name pattern must match checkForExistingFile so that
            // later opens on the same day find this file.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateUtil.getNowLocal());
            File existing = FileUtility.getTemporaryDirectory(getContext(), "pdf/", currentDate);
            String fileName = PDF_FILE_NAME_PREFIX + "-" + mRequestedPdf + "-" + currentDate + PDF_EXTENSION;
            myNewFile = new File(existing, fileName);

            try (OutputStream outputStream = new FileOutputStream(myNewFile)){
                outputStream.write(pdfInBytes);
            }
            return myNewFile;
        } catch (Exception e) {
            logger.e(e.getLocalizedMessage());
            if (myNewFile != null) {
                myNewFile.delete();
            }
            return null;
        } finally {
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e) {
                    logger.e(e.getLocalizedMessage());
                }
            }
        }
    }

    private File checkForExistingFile() {
        // Builds the same dated folder and name as writeResponseBodyToDisk and logs the folder's
        // contents; it creates nothing itself.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateUtil.getNowLocal());
        File existing = FileUtility.getTemporaryDirectory(getContext(), "pdf/", currentDate);
        logger.d("existing: ");
        logger.d(Arrays.toString(existing.list()));

        String fileName = PDF_FILE_NAME_PREFIX + "-" + mRequestedPdf + "-" + currentDate + PDF_EXTENSION;
        logger.d("filename: " + fileName);

        File existingFile = new File(existing, fileName);
        return existingFile;
    }

    private static byte[] readPDFStreamIntoBytes(InputStream is)
            throws IOException {

        int nRead;
        // Reads in chunks of up to 8192 bytes until read returns -1. Only nRead bytes are copied
        // each time, so a 20000-byte stream is copied as 8192, 8192 and then 3616 bytes.
        byte[] data = new byte[8192];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        while ((nRead = is.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }
}
