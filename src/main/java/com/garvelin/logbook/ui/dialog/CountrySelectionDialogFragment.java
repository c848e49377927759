/*
 * Fragment dialog that lists countries and hands the tapped one to an optional listener before
 * closing. The list passed to the constructor backs both the adapter and the click lookup, so
 * adapter positions index it directly. A framework-recreated fragment has no list and dismisses
 * itself in onCreate.
 */
package com.garvelin.logbook.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvelin.data.models.Country;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectionDialogFragment extends DialogFragment {
    private List<Country> mCountries;
    private ListView mListView;
    private CountrySelectedListener mListener;

    /**
     * The list is kept by reference and is not written to any saved state.
     */
    public CountrySelectionDialogFragment(List<Country> countries) {
        mCountries = countries;
    }

    /**
     * Used by the framework when it recreates the fragment; the list is not kept, so the dialog
     * closes itself.
     */
    public CountrySelectionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty list keeps the adapter from receiving null if onCreateDialog still runs before
        // the dismissal takes effect.
        if (mCountries == null) {
            mCountries = new ArrayList<>();
            dismiss();
        }
    }

    private void initViews(View v) {
        mListView = (ListView)v.findViewById(R.id.listView);
        // The adapter wraps the same list object, so a click position maps straight to
        // mCountries.get(position).
        mListView.setAdapter(new CountryAdapter(getContext(), mCountries));

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // With no listener set, the tap still closes the dialog and the choice is lost.
            if (mListener != null) {
                mListener.onCountrySelected(mCountries.get(position));
            }
            dismiss();
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() must be non-null here. The inflated list becomes the AlertDialog's whole
        // content.
        AlertDialog.Builder rebuilAlert = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.country_selection_dialog, null);
        initViews(v);

        rebuilAlert.setView(v);
        return rebuilAlert.create();
    }

    /**
     * The listener is not kept on recreation. Set it after construction and before the user can
     * tap.
     */
    public void setOnCountrySelectedListener(CountrySelectedListener listener) {
        mListener = listener;
    }

    private static class CountryAdapter extends ArrayAdapter<Country> {
        public CountryAdapter(Context context, List<Country> items) {
            super(context, R.layout.country_selection_list_item, items);
        }

        /**
         * Recycles convertView and keeps the holder in its tag. The item layout's root must be a
         * GarvelinTextView, or the cast fails.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_selection_list_item, parent, false);
                viewHolder.tvCountryName = (GarvelinTextView) convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Country country = getItem(position);

            // Each row shows only country.name.
            viewHolder.tvCountryName.setText(country.name);
            return convertView;
        }

        private static class ViewHolder {
            GarvelinTextView tvCountryName;
        }
    }

    /**
     * Receives the element of the constructor's list at the tapped position.
     */
    public interface CountrySelectedListener {
        void onCountrySelected(Country country);
    }
}
