/*
 * Downloads a PDF report for a date range and saves it as a temporary file, handing the File to an
 * ApiListener. The constructors fix the start and end dates and the set of ShareReportOption
 * values. execute turns each option into a boolean query parameter, issues a GET, and streams the
 * reply into the pdf/ temporary directory. A non-200 status, an empty body and an IOException all
 * go through onResponseFinish with a null file and surface as one localized PDF-creation error.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.ShareReportOption;
import com.garvelin.data.util.UserDateUtil;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.localpersistence.util.FileUtility;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.preferences.AppPreferences;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public class GKFetchShareReport extends BaseTask<GKFetchShareReport.Service> implements
        ServerTask<File, Void> {

    private static final String PDF_FILE_NAME_PREFIX = "Garvelin";

    private Context mContext;
    private String mStartDateLocal;
    private final String mEndDateLocal;
    /**
     * hasOption reads this in execute, so it must be non-null by then. The four-argument
     * constructor accepts null, and the long constructor replaces it with its own set.
     */
    private Set<ShareReportOption> mOptions;
    private final String mQuickNote;

    public GKFetchShareReport(Context context, DateUtil.TimeFrame timeFrame, boolean sendAverages, boolean
            sendLogbooks, boolean sendOverview, String quickNote, Boolean
                                      sendDeviceSettings, Boolean sendDailyOverview, Boolean
                                      sendOverlay, Boolean sendInsights, Boolean sendCalendar,
                              boolean hasColor, Boolean sendSinglePage)
    {
        // The delegate runs with null options, which skips its DAILY_OVERLAY removal. The set
        // built below never contains DAILY_OVERLAY anyway.
        this(context, timeFrame, quickNote, null);

        mOptions = new HashSet<>();
        // A case-insensitive match on "cgm" switches summary and overlay to their CGM variants;
        // for example, source "CGM" with sendAverages adds SUMMARY_CGM instead of SUMMARY_BG.
        boolean isCGM = AppPreferences.getGlucoseDataSource(context).equalsIgnoreCase("cgm");
        if (sendAverages) {
            mOptions.add(isCGM ? ShareReportOption.SUMMARY_CGM : ShareReportOption.SUMMARY_BG);
        }
        if (sendLogbooks) {
            mOptions.add(ShareReportOption.LOGBOOK);
        }
        if (sendOverview) {
            mOptions.add(ShareReportOption.OVERVIEW);
        }
        // The Boolean parameters are unboxed by these if statements, so passing null for any of
        // them throws NullPointerException.
        if (sendDailyOverview) {
            mOptions.add(ShareReportOption.DAILY_OVERVIEW);
        }
        if (sendOverlay) {
            mOptions.add(isCGM ? ShareReportOption.OVERLAY_CGM : ShareReportOption.OVERLAY_BG);
        }
        if (sendCalendar) {
            mOptions.add(ShareReportOption.CALENDAR);
        }
        if (sendInsights) {
            mOptions.add(ShareReportOption.INSIGHTS);
        }
        if (sendDeviceSettings) {
            mOptions.add(ShareReportOption.DEVICE_SETTINGS);
        }
        // Colour is stored inversely: hasColor false adds BLACK_WHITE, and execute sends color as
        // the negation of that option.
        if (!hasColor) {
            mOptions.add(ShareReportOption.BLACK_WHITE);
        }
    }

    public GKFetchShareReport(Context context, DateUtil.TimeFrame timeFrame, String quickNote, Set<ShareReportOption> options) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;

        Date endDate;
        // In kiosk mode the report ends now. Otherwise it ends at the user's most recent sync, and
        // the two-week and one-month ranges are counted back from that date.
        if (AppPreferences.KioskPreferences.isKioskMode(context)) {
            endDate = DateUtil.getNowLocal();
        } else {
            endDate = UserDateUtil.getMostRecentSyncDate(context, AppPreferences.getGKUser(context));
        }
        mEndDateLocal = LocalizedDateUtil.formatLocalDateAmericanReverse(endDate);
        switch (timeFrame) {
            // ONE_WEEK, NINETY_DAYS and ALL use helpers that take no end date, so their start
            // doesn't follow endDate. ALL uses the same two-weeks-ago helper name as a two-week
            // range.
            case ONE_WEEK:
                mStartDateLocal = DateUtil.getDateStringOfOneWeekAgoLocal();
                break;
            case TWO_WEEKS:
                mStartDateLocal = LocalizedDateUtil.formatLocalDateAmericanReverse(DateUtil.getDateTwoWeeksAgoForDate(endDate));
                break;
            case ONE_MONTH:
                mStartDateLocal = LocalizedDateUtil.formatLocalDateAmericanReverse(DateUtil.getDateOneMonthAgoForDate(endDate));
                break;
            case NINETY_DAYS:
                mStartDateLocal = DateUtil.getDateStringOf90DaysAgoLocal();
                break;
            case ALL:
                mStartDateLocal = DateUtil.getDateStringOfTwoWeeksAgoLocal();
                break;
        }

        mQuickNote = quickNote;
        // The caller's set is stored without copying, so the removal below changes that same set.
        mOptions = options;
        if (mOptions != null) {
            if (timeFrame != DateUtil.TimeFrame.ONE_WEEK && timeFrame != DateUtil.TimeFrame.TWO_WEEKS) {
                // daily overlay is only kept for the one- and two-week time frames
                mOptions.remove(ShareReportOption.DAILY_OVERLAY);
            }
        }
    }

    @Override
    public void execute(final ApiListener<File> listener, Void... unused) {
        listener.onPreExecute();

        // Every option is sent as an explicit true or false flag rather than being omitted, and
        // save is always false. quickNote is added only when it is non-null.
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("startDate", mStartDateLocal);
        queryParams.put("endDate", mEndDateLocal);
        queryParams.put("bgSummary", hasOption(ShareReportOption.SUMMARY_BG));
        queryParams.put("cgmSummary", hasOption(ShareReportOption.SUMMARY_CGM));
        queryParams.put("logbook", hasOption(ShareReportOption.LOGBOOK));
        queryParams.put("overview", hasOption(ShareReportOption.OVERVIEW));
        queryParams.put("dailyOverview", hasOption(ShareReportOption.DAILY_OVERVIEW));
        queryParams.put("bgOverlay", hasOption(ShareReportOption.OVERLAY_BG));
        queryParams.put("cgmOverlay", hasOption(ShareReportOption.OVERLAY_CGM));
        queryParams.put("calendar", hasOption(ShareReportOption.CALENDAR));
        queryParams.put("insights", hasOption(ShareReportOption.INSIGHTS));
        queryParams.put("devices", hasOption(ShareReportOption.DEVICE_SETTINGS));
        queryParams.put("color", !hasOption(ShareReportOption.BLACK_WHITE));
        queryParams.put("save", false);
        if (mQuickNote != null) {
            queryParams.put("quickNote", mQuickNote);
        }

        activeCall = service.get(queryParams);
        ((Call<ResponseBody>) activeCall).enqueue(new HandledCallback<ResponseBody>(listener) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                // Only 200 counts. Any other status, including other 2xx codes, is logged and
                // reported as the PDF error.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    logger.e(Logging.Tags.NONE, "Request not successful code: " + statusCode);
                    onResponseFinish(listener, null);
                    return;
                }

                if (response.body() == null) {
                    onResponseFinish(listener, null);
                    return;
                }

                File pdfDirectory = FileUtility.getTemporaryDirectory(mContext, "pdf/", null);
                // The name depends only on the current day, so a second report fetched on the same
                // day reuses the path, and FileOutputStream overwrites the earlier file.
                File pdfFile = new File(pdfDirectory, getPdfFileName());
                // try-with-resources closes both the response stream and the file, even when
                // reading or writing throws.
                try (InputStream inputStream = response.body().byteStream();
                     OutputStream outputStream = new FileOutputStream(pdfFile)) {

                    // The whole PDF is buffered in memory and then written in one call.
                    outputStream.write(readPDFStreamIntoBytes(inputStream));
                    onResponseFinish(listener, pdfFile);

                } catch (IOException e) {
                    logger.e("Error fetching share report " + e.getLocalizedMessage(), e);
                    onResponseFinish(listener, null);
                }
            }
        });
    }

    private String getPdfFileName() {
        // This produces names of the form "Garvelin-yyyy-MM-dd.pdf". Locale.US keeps the digits
        // ASCII.
        return PDF_FILE_NAME_PREFIX + "-"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(DateUtil.getNowLocal()) + ".pdf";
    }

    private boolean hasOption(ShareReportOption option) {
        return mOptions.contains(option);
    }

    /**
     * Any non-null file is success. Null always becomes an Exception carrying the localized
     * error_creating_pdf text, so callers can't tell the failure causes apart.
     */
    private void onResponseFinish(ApiListener<File> listener, File result) {
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onError(new Exception(mContext.getResources().getString(R.string.error_creating_pdf)));
        }
    }

    private static byte[] readPDFStreamIntoBytes(InputStream is) throws IOException {
        int nRead;
        byte[] data = new byte[8192];

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Copies chunks of up to 8192 bytes until read returns -1 at end of stream. For example, a
        // 20000-byte body takes reads of 8192, 8192 and 3616 bytes when each read fills what it
        // can.
        while ((nRead = is.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    interface Service {
        /**
         * Query values come only from the map, so flags are added or changed in execute rather
         * than here.
         */
        @GET("/api/v3/pdf/download")
        Call<ResponseBody> get(@QueryMap Map<String, Object> queryParams);
    }

}
