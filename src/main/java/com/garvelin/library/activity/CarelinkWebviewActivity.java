/*
 * Loads a remote account-creation page in a WebView, or a password-reset page when started with
 * the "carelinkForgot" extra, and reports back to the caller through the activity result. After
 * each page load, injected JavaScript passes the page's full HTML to MyJavaScriptInterface. That
 * interface forwards it on the UI thread to getInfoFromHTML, but only while the WebView's URL
 * starts with CARELINK_SITE. getInfoFromHTML keeps any username and password found and, once the
 * page text signals completion, sets RESULT_OK and finishes. In creation mode the credentials go
 * in the result. Pressing back returns RESULT_CANCELED.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarelinkWebviewActivity extends GarvelinBaseActivity {

    private static final String CARELINK_CREATE_URL = "https://carelink.minimed.com/patient/registration/agreement.jsp";
    private static final String CARELINK_RESET_URL = "https://carelink.minimed.com/patient/resetPassword.do";
    private static final String CARELINK_SITE = "https://carelink.minimed.com/";
    private static final String CARELINK_DONE_CREATING_STRING = "Please return to the MiniMed Connect App to complete the CareLink sign on";
    private static final String CARELINK_DONE_RESETTING_STRING = "Password Ack";
    private WebView mWebView;
    private Button mDoneButton;
    /**
     * Username and password persist across page loads. Values found on one page are kept until a
     * later page shows the completion text, unless a newer match replaces them.
     */
    private String mUsername;
    private String mPassword;
    /**
     * True selects the reset page and a visible Done button; false selects the creation page and
     * hides the button.
     */
    private boolean mForgotView;
    private MyJavaScriptInterface mMyJavaScriptInterface;

    // Reads the credentials from the page and finishes once CareLink reports completion
    private void getInfoFromHTML(String html) {
        // Values sit in an HTML-escaped query string, so "&amp;" bounds each one, and each is
        // URL-decoded: "&amp;password=Secret123%21&amp;" gives "Secret123!".
        Pattern pattern = Pattern.compile("&amp;username=([^&]*)&amp;");
        Pattern pattern2 = Pattern.compile("&amp;password=([^&]*)&amp;");
        Matcher matcher = pattern.matcher(html);
        Matcher matcher2 = pattern2.matcher(html);
        // The password is searched for only when a username is found, and each search takes the
        // first match in the page. Without a match, the earlier values stay.
        if (matcher.find()) {
            mUsername = decodeQueryValue(matcher.group(1));
            if (matcher2.find()) {
                mPassword = decodeQueryValue(matcher2.group(1));
            }
        }

        if (html.contains(CARELINK_DONE_CREATING_STRING)) {
            Intent result = new Intent();
            // In creation mode, a completion page seen before both values are known returns
            // without a result and leaves the activity open. Reset mode finishes with no extras.
            if (!mForgotView && (mUsername == null || mUsername.isEmpty() || (mPassword == null || mPassword.isEmpty()))) {
                return;
            }
            if (!mForgotView) {
                result.putExtra("user", mUsername);
                result.putExtra("password", mPassword);
            }
            setResult(RESULT_OK, result);
            finish();
        } else if (html.contains(CARELINK_DONE_RESETTING_STRING)) {

            // Replaces the default confirm-first listener, so after the reset acknowledgement the
            // Done button finishes at once with RESULT_OK.
            mDoneButton.setOnClickListener(v -> {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    private static String decodeQueryValue(String value) {
        try {
            // Java platforms must support UTF-8, so the checked exception is not expected here; it
            // is rethrown unchecked.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private class MyJavaScriptInterface {

        private Context mContext;

        MyJavaScriptInterface(Context ctx) {
            mContext = ctx;
        }

        /**
         * Called from page JavaScript, which runs off the UI thread. Only a page on CARELINK_SITE
         * is read; its address is checked on the UI thread, where the WebView may be asked.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            mWebView.post(() -> {
                String url = mWebView.getUrl();
                if (url != null && url.startsWith(CARELINK_SITE)) {
                    getInfoFromHTML(html);
                }
            });
        }
    }

    private void setUpAndShowPage() {
        if (mForgotView) {
            mDoneButton.setText(R.string.done);
        } else {
            mDoneButton.setText(R.string.carelink_create_done_button);
        }

        // new Handler() binds to the looper of the calling thread, here the UI thread during
        // onCreate, so the load runs there 100 ms later.
        new Handler().postDelayed(() -> mWebView.loadUrl((mForgotView ? CARELINK_RESET_URL : CARELINK_CREATE_URL)), 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carelink_create_account);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or extra leaves mForgotView false, which means creation mode.
            if (intent.getBooleanExtra("carelinkForgot", false)) {
                mForgotView = true;
            }
        }

        final ProgressBar prbLoading = findViewById(R.id.prbLoading);
        mWebView = findViewById(R.id.webTerms);
        mMyJavaScriptInterface = new MyJavaScriptInterface(this);
        // The name "HtmlViewer" must match the object called by the script injected in
        // onPageFinished.
        mWebView.addJavascriptInterface(mMyJavaScriptInterface, "HtmlViewer");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden after the first page finishes and is not shown again for
                // later pages.
                prbLoading.setVisibility(View.GONE);
                // Hand the loaded page's HTML to the JavaScript interface
                mWebView.loadUrl("javascript:HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers to the default, so the WebView follows links itself instead of handing
                // them to another app.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // JavaScript must be on, both for the remote pages and for the injected call that hands
        // back the HTML.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mDoneButton = findViewById(R.id.doneButton);
        // The default Done action asks for confirmation before returning RESULT_OK with an empty
        // intent. It applies until a reset acknowledgement page replaces it.
        mDoneButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.are_you_sure_password_reset)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Intent result = new Intent();
                    setResult(RESULT_OK, result);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());

        setUpAndShowPage();

        // In creation mode the button stays hidden, so only the completion text found in the page
        // can end the flow with a result.
        if (!mForgotView) {
            mDoneButton.setVisibility(View.GONE);
        }
    }
}
