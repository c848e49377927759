/*
 * Reuses the meter list to show a check box for each meter that turns its tutorial on or off. Rows
 * get no selection listener and no recent devices. The subclass holder adds the check box, and
 * getView binds it to the stored tutorial preference.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garvelin.library.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import app.preferences.AppPreferences;
import com.annimon.stream.function.Predicate;

public class MeterTutorialListAdapter extends MeterListAdapter {

    public MeterTutorialListAdapter(Context context, Predicate<SyncDeviceType> transportFilter) {
        super(context, null, transportFilter, false);
    }

    @Override
    protected void bindViewHolder(MeterRowHolder meterRowHolder, View convertView) {
        // The parent binder sets the tag first; the cast below works because getViewHolder returns
        // the subclass holder.
        super.bindViewHolder(meterRowHolder, convertView);
        ((MeterTutorialRowHolder) meterRowHolder).chbShowTutorial = (CheckBox) convertView.findViewById(R.id.chbShowTutorial);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        MeterTutorialRowHolder meterTutorialRowHolder = (MeterTutorialRowHolder) view.getTag();
        final SyncDeviceType syncDeviceType = getDeviceTypeAt(position);

        meterTutorialRowHolder.chbShowTutorial.setVisibility(View.VISIBLE);
        // The listener is attached before setChecked, so any state change fires it with the
        // current device and stores the value just read. In the other order, a reused row's old
        // listener would write to the previous device.
        meterTutorialRowHolder.chbShowTutorial.setOnCheckedChangeListener((buttonView, isChecked) ->
                AppPreferences.setTutorialPreference(context, syncDeviceType.uniqueName, isChecked));
        meterTutorialRowHolder.chbShowTutorial.setChecked(AppPreferences.doShowTutorialForDevice(context, syncDeviceType));

        return view;
    }

    @Override
    protected MeterRowHolder getViewHolder() {
        return new MeterTutorialRowHolder();
    }

    private static class MeterTutorialRowHolder extends MeterRowHolder {
        CheckBox chbShowTutorial;
    }
}
