/*
 * Lets the user pick a backend environment with radio buttons, and a web API, middleware and
 * analyzer URL from per-environment stored lists. Each list ends with an entry that opens a URL
 * input. Choosing a radio button reloads all three spinner adapters for that environment. OK
 * copies the selections into static GKConfig fields, derives the foods URL, and saves the
 * environment and URLs. The static showServerUrlSelectionDialog either opens the dialog when no
 * environment is stored, or applies the stored URLs directly without any UI.
 */
package com.garvelin.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.util.Environment;
import com.garvelin.util.GKConfig;

import java.util.Set;

public class PickEnvironmentDialog extends AlertDialog {
    /**
     * Loaded from preferences and possibly null. It is set by setEnvironment, defaulting to QA,
     * changed by the radio buttons, and saved only when OK is pressed.
     */
    private Environment mEnvironment;

    private Spinner spnWebApiUrl;
    private Spinner spnMiddlewareUrl;
    private Spinner spnFensalorAnalyzerUrl;

    /**
     * Spinner adapter over a snapshot of a string set with an extra "Add new..." entry at the end.
     * A list with n URLs therefore has n + 1 entries, and "Add new..." sits at index n.
     */
    private static class SetAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private String[] mItems;

        SetAdapter(LayoutInflater inflater) {
            mItems = new String[0];
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mItems.length + 1;
        }

        @Override
        public String getItem(int position) {
            if (position == mItems.length)
                return "Add new...";

            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

            String text = getItem(position);

            ((CheckedTextView) convertView).setText(text);

            return convertView;
        }

        void refresh(Set<String> items) {
            // Copies the set in its iteration order, which becomes the spinner order.
            mItems = items.toArray(new String[items.size()]);
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public PickEnvironmentDialog(Context context) {
        super(context, true, null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_pick_environment, null);
        setView(view);



        mEnvironment = AppPreferences.getSelectedEnvironment(context);

        RadioButton rdbQa = view.findViewById(R.id.rdbQa);
        RadioButton rdbMids = view.findViewById(R.id.rdbSsv2);
        RadioButton rdbT155 = view.findViewById(R.id.rdb155);
        RadioButton rdbProduction = view.findViewById(R.id.rdbProduction);

        // Each radio button carries its Environment as a tag, so one listener serves all four.
        rdbQa.setTag(Environment.QA);
        rdbMids.setTag(Environment.MIDS);
        rdbT155.setTag(Environment.T155);
        rdbProduction.setTag(Environment.PROD);

        // The initial check is made before listeners and adapters exist, so it does not call
        // setEnvironment; the adapters are filled at the end of the constructor.
        if (mEnvironment != null) {
            switch (mEnvironment) {
                case QA:
                    rdbQa.setChecked(true);
                    break;
                case PROD:
                    rdbProduction.setChecked(true);
                    break;
                case MIDS:
                    rdbMids.setChecked(true);
                    break;
                case T155:
                    rdbT155.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
            if (isChecked)
                setEnvironment((Environment) buttonView.getTag());
        };

        rdbQa.setOnCheckedChangeListener(checkedChangeListener);
        rdbMids.setOnCheckedChangeListener(checkedChangeListener);
        rdbT155.setOnCheckedChangeListener(checkedChangeListener);
        rdbProduction.setOnCheckedChangeListener(checkedChangeListener);

        spnWebApiUrl = view.findViewById(R.id.spnWebApiUrl);
        spnMiddlewareUrl = view.findViewById(R.id.spnMiddlewareUrl);
        spnFensalorAnalyzerUrl = view.findViewById(R.id.spnFensalorAnalyzerUrl);

        spnWebApiUrlAdapter = new SetAdapter(inflater);
        spnMiddlewareUrlAdapter = new SetAdapter(inflater);
        spnFensalorAnalyzerUrlAdapter = new SetAdapter(inflater);

        spnWebApiUrl.setAdapter(spnWebApiUrlAdapter);
        spnMiddlewareUrl.setAdapter(spnMiddlewareUrlAdapter);
        spnFensalorAnalyzerUrl.setAdapter(spnFensalorAnalyzerUrlAdapter);

        // The last entry of each spinner is "Add new..."
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the last position opens the URL input for that spinner. For an
                // environment with no stored URLs, position 0 is already that last entry.
                if (position == parent.getAdapter().getCount() - 1)
                    showNewUrlDialog(parent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        spnWebApiUrl.setOnItemSelectedListener(itemSelectedListener);
        spnMiddlewareUrl.setOnItemSelectedListener(itemSelectedListener);
        spnFensalorAnalyzerUrl.setOnItemSelectedListener(itemSelectedListener);

        setTitle(R.string.environment);

        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.ok), (dialog, which) -> {
            // If any spinner still rests on "Add new...", for example after the URL input was
            // cancelled, nothing is written or saved.
            if (spnWebApiUrl.getSelectedItemPosition() == spnWebApiUrlAdapter.getCount() - 1
                    || spnMiddlewareUrl.getSelectedItemPosition() == spnMiddlewareUrlAdapter.getCount() - 1
                    || spnFensalorAnalyzerUrl.getSelectedItemPosition() == spnFensalorAnalyzerUrlAdapter.getCount() - 1)
                return;

            // All three API base fields take the web API spinner's value. setFoodsServer must
            // follow, because it reads GLOBAL_API_BASE_URL.
            GKConfig.GLOBAL_API_BASE_URL = spnWebApiUrl.getSelectedItem().toString();
            GKConfig.WEB_API_BASE_URL = spnWebApiUrl.getSelectedItem().toString();
            GKConfig.DEFAULT_US_API_BASE_URL = spnWebApiUrl.getSelectedItem().toString();
            GKConfig.MIDDLEWARE_BASE_URL = spnMiddlewareUrl.getSelectedItem().toString();
            GKConfig.FENSALOR_ANALYZER_URL = spnFensalorAnalyzerUrl.getSelectedItem().toString();
            setFoodsServer();

            AppPreferences.setSelectedEnvironment(getContext(), mEnvironment);

            // The URLs are saved under the chosen environment, so each environment remembers its
            // own selection.
            MiscExtensionsKt.putSelectedWebApiUrl(getContext(), GKConfig.GLOBAL_API_BASE_URL, mEnvironment);
            MiscExtensionsKt.putSelectedMiddlewareUrl(getContext(), GKConfig.MIDDLEWARE_BASE_URL, mEnvironment);
            MiscExtensionsKt.putSelectedFensalorAnalyzerUrl(getContext(), GKConfig.FENSALOR_ANALYZER_URL, mEnvironment);

            dismiss();
        });

        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (dialog,  which) -> dismiss());

        setCanceledOnTouchOutside(false);

        if (mEnvironment == null) {
            setEnvironment(Environment.QA);
        } else {
            setEnvironment(mEnvironment);
        }
    }

    /**
     * Switching environment reloads all three lists from that environment's stored URLs.
     */
    private void setEnvironment(Environment value) {
        mEnvironment = value;

        spnWebApiUrlAdapter.refresh(MiscExtensionsKt.getWebApiUrls(getContext(), mEnvironment));
        spnMiddlewareUrlAdapter.refresh(MiscExtensionsKt.getMiddlewareUrls(getContext(), mEnvironment));
        spnFensalorAnalyzerUrlAdapter.refresh(MiscExtensionsKt.getFensalorAnalyzerUrls(getContext(), mEnvironment));
    }

    private static void setFoodsServer() {
        // The global URL is matched exactly; any other value, including the same URL with a
        // trailing slash, selects the other foods URL.
        if (GKConfig.GLOBAL_API_BASE_URL.equals("https://global.api.vendor.example"))
            GKConfig.FOODS_BASE_URL = "https://foods-api.vendor.example";
        else
            GKConfig.FOODS_BASE_URL = "https://qa-eu-foods-api.vendor.example";
    }

    private void showNewUrlDialog(View anchor) {
        EditText txtServer = new EditText(getContext());
        txtServer.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI | EditorInfo.TYPE_CLASS_TEXT);
        txtServer.setText("http://");

        new AlertDialog.Builder(getContext())
                .setTitle("Input new server URL")
                .setView(txtServer)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String serverUrl = txtServer.getText().toString();

                    if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://")) {

                    } else {
                        serverUrl = "https://" + serverUrl;
                    }

                    if (serverUrl.endsWith("/"))
                        serverUrl = serverUrl.substring(0, serverUrl.length() - 1);

                    // Spinners are matched by identity. Anything other than the first two is
                    // treated as the Fensalor spinner.
                    if (anchor == spnWebApiUrl) {
                        MiscExtensionsKt.addWebApiUrl(getContext(), serverUrl, mEnvironment);
                        spnWebApiUrlAdapter.refresh(MiscExtensionsKt.getWebApiUrls(getContext(), mEnvironment));
                        // After the refresh, count - 2 is the last stored URL, the one just above
                        // "Add new...".
                        spnWebApiUrl.setSelection(spnWebApiUrlAdapter.getCount() - 2);
                    } else if (anchor == spnMiddlewareUrl) {
                        MiscExtensionsKt.addMiddlewareUrl(getContext(), serverUrl, mEnvironment);
                        spnMiddlewareUrlAdapter.refresh(MiscExtensionsKt.getMiddlewareUrls(getContext(), mEnvironment));
                        spnMiddlewareUrl.setSelection(spnMiddlewareUrlAdapter.getCount() - 2);
                    } else {
                        MiscExtensionsKt.addFensalorAnalyzerUrl(getContext(), serverUrl, mEnvironment);
                        spnFensalorAnalyzerUrlAdapter.refresh(MiscExtensionsKt.getFensalorAnalyzerUrls(getContext(), mEnvironment));
                        spnFensalorAnalyzerUrl.setSelection(spnFensalorAnalyzerUrlAdapter.getCount() - 2);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    /**
     * One adapter per spinner. Both setEnvironment and showNewUrlDialog refresh them against
     * mEnvironment.
     */
    private SetAdapter spnWebApiUrlAdapter;
    private SetAdapter spnMiddlewareUrlAdapter;
    private SetAdapter spnFensalorAnalyzerUrlAdapter;

    public static PickEnvironmentDialog showServerUrlSelectionDialog(Context activity) {

        Environment environment = AppPreferences.getSelectedEnvironment(activity);

        // Returns the shown dialog only when no environment is stored. Otherwise it applies the
        // stored URLs, with the literals below handed to each getter as its default, and returns
        // null.
        if(environment == null) {
            PickEnvironmentDialog dialog = new PickEnvironmentDialog(activity);
            dialog.show();
            return dialog;
        } else {
            String defaultUrl = "https://global.api.vendor.example";
            String url = MiscExtensionsKt.getSelectedWebApiUrl(activity, defaultUrl, environment);
            // As with the OK button, all three API base URLs take the stored web API URL, and the
            // foods server follows GLOBAL_API_BASE_URL.
            GKConfig.GLOBAL_API_BASE_URL = url;
            GKConfig.WEB_API_BASE_URL = url;
            GKConfig.DEFAULT_US_API_BASE_URL = url;
            setFoodsServer();

            // The middleware and analyzer URLs are read the same way, each with its own default.
            String defaultMiddlewareUrl = "https://api-v2-middleware.vendor.example";
            String middlewareUrl = MiscExtensionsKt.getSelectedMiddlewareUrl(activity, defaultMiddlewareUrl, environment);
            GKConfig.MIDDLEWARE_BASE_URL = middlewareUrl;

            String defaultFensalorUrl = "https://us.upload.vendor.example";
            String fensalorUrl = MiscExtensionsKt.getSelectedFensalorAnalyzerUrl(activity, defaultFensalorUrl, environment);
            GKConfig.FENSALOR_ANALYZER_URL = fensalorUrl;
        }

        return null;
    }
}
