/*
 * Lists supported meter types grouped under manufacturer headers and reports the chosen type to a
 * listener. The grouped map is built once in the constructor from a transport filter and USB host
 * mode support, plus the stored recent devices when asked. Positions are flat indices across all
 * groups. Tapping a Bluetooth meter on a device without Bluetooth LE shows an alert instead of
 * selecting it. Any other tap notifies the listener and records the type as recent. Subclasses
 * extend rows by overriding the holder factory and the binder.
 */
package com.garvelin.library.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.hardware.UsbHelper;
import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceConstants;
import com.garvelin.syncdevicetypes.SyncDeviceManufacturer;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.GroupedListMap;

import com.annimon.stream.function.Predicate;

public class MeterListAdapter extends BaseAdapter {

    /**
     * Callback that receives the meter type a user taps.
     */
    public interface MeterSelectedListener {
        void meterSelected(SyncDeviceType type);
    }

    protected final Context context;

    private final MeterSelectedListener meterSelectedListener;
    private final LayoutInflater layoutInflater;
    private final GroupedListMap<SyncDeviceManufacturer, SyncDeviceType> supportedSyncDeviceTypes;

    /**
     * The boolean is passed on as showRecent, with no transport filter.
     */
    public MeterListAdapter(Context context, MeterSelectedListener meterSelectedListener, boolean useTransportFilter) {
        this(context, meterSelectedListener, null, useTransportFilter);
    }

    public MeterListAdapter(Context context, MeterSelectedListener meterSelectedListener, Predicate<SyncDeviceType> transportFilter, boolean showRecent) {

        this.context = context;
        this.meterSelectedListener = meterSelectedListener;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Built once, so later changes to recent devices are not reflected until a new adapter is
        // made. Recent devices are read only when showRecent is true; otherwise null is passed.
        supportedSyncDeviceTypes = SyncDeviceConstants.getSupportedSyncDevicesForSupportedTransports(
                context,
                transportFilter,
                UsbHelper.deviceSupportsUsbHostMode(context),
                showRecent ? SyncDeviceStorageManager.getRecentSyncDevices(context) : null
        );
    }

    @Override
    public int getCount() {
        // Total across all groups; each row is a flat position used with getItem and
        // getSectionHeader.
        return supportedSyncDeviceTypes.getTotalSize();
    }

    protected SyncDeviceType getDeviceTypeAt(int position) {
        return supportedSyncDeviceTypes.getItem(position);
    }

    @Override
    public String getItem(int position) {
        // Returns the type's unique name rather than the type object; subclasses use
        // getDeviceTypeAt to get the object.
        return getDeviceTypeAt(position).uniqueName;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MeterRowHolder mrh;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.meter_list_item, parent, false);

            // getViewHolder and bindViewHolder run together only on inflation, so overrides of the
            // two must agree. The tutorial subclass casts the holder to its own type in its
            // binder.
            mrh = getViewHolder();
            bindViewHolder(mrh, convertView);
        } else {
            mrh = (MeterRowHolder) convertView.getTag();
        }

        final SyncDeviceType syncDeviceType = supportedSyncDeviceTypes.getItem(position);

        // A non-null manufacturer marks the row that begins a group. Other rows hide the header,
        // which matters for reused rows that showed one before.
        SyncDeviceManufacturer syncDeviceManufacturer = supportedSyncDeviceTypes.getSectionHeader(position);
        if (syncDeviceManufacturer != null) {
            mrh.headerTextView.setVisibility(android.view.View.VISIBLE);
            mrh.headerTextView.setText(syncDeviceManufacturer.getTitle(context));
        } else {
            mrh.headerTextView.setVisibility(android.view.View.GONE);
        }

        mrh.nameTextView.setText(syncDeviceType.displayNameResourceId);
        mrh.iconImageView.setImageResource(syncDeviceType.iconResourceId);

        // With a null listener, as in the tutorial subclass, rows get no click handler at all.
        if (meterSelectedListener != null) {
            // Set on every bind and replaces the previous listener, so a reused row acts on its
            // current type.
            convertView.setOnClickListener(view -> {
                if (syncDeviceType.usesBluetooth() && !isBleAvailable()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.unsupported)
                            .setMessage(R.string.unsupported_ble_meter)
                            .setNeutralButton(R.string.ok, null).show();
                } else {
                    meterSelectedListener.meterSelected(syncDeviceType);
                    // The type is stored as recent only after the listener has run.
                    SyncDeviceStorageManager.addToRecentSyncDevices(context, syncDeviceType);
                }
            });
        }
        return convertView;
    }

    /**
     * Reports true when no package manager is available, so selection is then allowed rather than
     * blocked.
     */
    private boolean isBleAvailable() {
        PackageManager packageManager = context.getPackageManager();
        return packageManager == null
                || packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    protected void bindViewHolder(MeterRowHolder meterRowHolder, View convertView) {
        meterRowHolder.headerTextView = (GarvelinTextView) convertView.findViewById(R.id.header);
        meterRowHolder.iconImageView = (ImageView) convertView.findViewById(R.id.meter_icon);
        meterRowHolder.nameTextView = (GarvelinTextView) convertView.findViewById(R.id.meter_name);
        convertView.setTag(meterRowHolder);
    }

    protected MeterRowHolder getViewHolder() {
        return new MeterRowHolder();
    }

    /**
     * Caches the child views of one row and is stored as the row's tag.
     */
    protected static class MeterRowHolder {
        GarvelinTextView headerTextView;
        ImageView iconImageView;
        GarvelinTextView nameTextView;
    }
}
