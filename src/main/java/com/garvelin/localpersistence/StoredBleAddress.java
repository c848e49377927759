package com.garvelin.localpersistence;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Set;

/**
 * Pairs a device address with a guid. The string form "address__garvelin__guid" is the key format
 * used for stored meters.
 */
public class StoredBleAddress {
    private String mAddress;
    private String mGuid;

    public StoredBleAddress(String address, String guid) {
        mAddress = address;
        mGuid = guid;
    }

    @Override
    public String toString(){
        // Example: "AA:BB:CC:DD:EE:FF" with guid "g1" gives "AA:BB:CC:DD:EE:FF__garvelin__g1".
        return String.format("%s__garvelin__%s", mAddress, mGuid);
    }

    public StoredBleAddress(Context context,String collectionAddress)
    {
        // Accepts "address__garvelin__guid" or a bare address; for a bare address
        // of a Bluetooth device a guid is looked up or created and stored.
        String[] tokens = collectionAddress.split("[_][_]garvelin[_][_]");

        // The address part must contain ':', otherwise this throws. split drops a trailing empty
        // token, so "addr__garvelin__" parses as a bare address.
        if(tokens.length == 2 && tokens[0].contains(":")) {
            mAddress = tokens[0];
            mGuid = tokens[1];
        } else if(tokens.length == 1 && tokens[0].contains(":")) {
            mAddress = tokens[0];
            mGuid = "";

            // The bare string is the key its "_device" entry was written under.
            SyncDeviceType syncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(context, collectionAddress);
            // Accu-Chek, non-Bluetooth and unknown types keep an empty guid and write nothing.
            if(syncDeviceType != SyncDeviceType.NO_METER && syncDeviceType.usesBluetooth() && !SyncDeviceType.isAccuChek(syncDeviceType)) {
                Set<String> guids = SyncDeviceStorageManager.getGuidsForDevice(context, syncDeviceType);
                String storedGuid = "";

                //drop synced guids that are no longer stored for the device
                Set<String> syncedGuid =  BleMeterStorageManager.getSyncedGuid(context, syncDeviceType);
                // Pruning runs only when more guids are marked synced than are stored for the
                // type.
                if(syncedGuid.size() > guids.size()) {
                    for(String guid : syncedGuid) {
                        if(!guids.contains(guid)) {
                            StoredSyncDeviceType storedDeviceType = new StoredSyncDeviceType(context, syncDeviceType, guid);
                            BleMeterStorageManager.removeSyncedDeviceGuid(context, storedDeviceType);
                        }
                    }
                }

                // With no stored guid, one is taken from a meter row matching name or model, or
                // newly created. On a database error the guid stays empty and nothing is written.
                if(guids.isEmpty()) {
                    try {
                        //check the database, maybe a guid was already created to link to that id
                        GarvelinDatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
                        Dao<GKMeter, ?> theDao = dbHelper.getMeterDao();
                        GKMeter meter = theDao.queryBuilder().where().eq("name", syncDeviceType.uniqueName).or().eq("model",syncDeviceType.uniqueName).queryForFirst();

                        //if a meter is found, use its guid, else create a new guid
                        if(meter != null) {
                            storedGuid = meter.guid;
                        } else {
                            storedGuid = DatabaseHelper.getNewGuid();
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                        storedGuid = "";
                        return;
                    }
                    StoredSyncDeviceType storedDeviceType = new StoredSyncDeviceType(context, syncDeviceType,storedGuid);
                    SyncDeviceStorageManager.storeGuidForDevice(context, storedDeviceType);
                    BleMeterStorageManager.putBleAddressToSyncList(context, syncDeviceType, collectionAddress);
                    BleMeterStorageManager.putAddressToDeleted(context, collectionAddress);
                    BleMeterStorageManager.putGuidToSynced(context, storedDeviceType);

                    StoredBleAddress oldAddress = new StoredBleAddress(collectionAddress, "");
                    BleMeterStorageManager.replaceBleMeterGuid(context, oldAddress, storedGuid);

                } else if(guids.size() == 1) {
                    storedGuid = guids.toArray()[0].toString();
                    StoredBleAddress oldAddress = new StoredBleAddress(collectionAddress, "");
                    BleMeterStorageManager.replaceBleMeterGuid(context, oldAddress, storedGuid);
                }
                mGuid = storedGuid;
            }
        } else {
            throw new IllegalArgumentException(("Bulked address format not supported!"));
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setAddress( String address){
        mAddress = address;
    }

    public void setGuid(String guid){
        mGuid = guid;
    }
}
