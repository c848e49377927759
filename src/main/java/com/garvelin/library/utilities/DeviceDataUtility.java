/*
 * Static helpers for device data: turning device entries into display names and checking whether
 * any CGM rows are stored.
 */
package com.garvelin.library.utilities;

import android.content.Context;
import android.util.Log;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.models.device.DeviceList;

import java.sql.SQLException;
import java.util.List;

public class DeviceDataUtility {

    private static final String TAG = "DeviceDataUtility";

    private DeviceDataUtility() {

    }

    public static String[] deviceTypesToNames(List<DeviceList.Device> deviceTypes) {

        // Names keep the list's order; an empty list gives an empty array.
        String[] deviceNames = new String[deviceTypes.size()];
        for (int i = 0; i < deviceTypes.size(); i++) {
            deviceNames[i] = deviceTypes.get(i).getName();
        }
        return deviceNames;
    }

    public static boolean hasCgmData(Context context) {
        GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
        List<GKCgm> cgmModelList = null;

        try {
            // Loads every CGM row only to test for emptiness; a SQLException is logged and
            // reported as no data.
            cgmModelList = helper.getCgmDao().queryForAll();
        }
        catch (SQLException e) {
            Log.e(TAG, e.toString());
        }

        if (cgmModelList == null || cgmModelList.isEmpty()) {
            return false;
        }

        return true;
    }

}
