/*
 * Keeps paired BLE meter state in app preferences through static read-modify-write helpers. It
 * stores the meter entry set, each entry's device type and serial, each device type's guid, last
 * address, address sync list and synced-guid list, and one global deleted-address set. Per-type
 * keys are the SyncDeviceType's string form followed by a suffix such as "_ble_guid". Lookups that
 * parse entries with the context-taking StoredBleAddress constructor can rewrite a bare-address
 * entry into address-plus-guid form while they read. Unpairing goes through removeBleMeterAddress,
 * which drops the entry and then clears metadata, pairing, the sync list and the secure preference
 * stored under the entry.
 */
package com.garvelin.localpersistence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.priveren.ddcs.lillydevice.insulin.InsulinDeviceStarter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.preferences.AppPreferences;

/**
 * Static helpers over app preferences for paired BLE meters. A meter entry is stored either as
 * "address__garvelin__guid" or as a bare address, and the per-entry keys ("_device", "_serial") use
 * the exact entry string.
 */
public class BleMeterStorageManager {

    /**
     * Preference key of the set of addresses marked deleted. StoredBleAddress adds a bare address
     * here when it creates a guid for it, and removeBleAddressFromList clears the mark.
     */
    private static final String DELETED_ADDRESS_LIST= "deleted_address_list";

    public static String getAddressFromGuid(Context context, String guid) {
        Set<String> addressList = AppPreferences.getBleMeters(context);
        // Builds a guid-to-address map over all entries and skips entries with no guid. If two
        // entries share a guid, the one met later in iteration wins. The result is null when no
        // entry carries the requested guid.
        Map<String, String> newAddressList = new HashMap<>(addressList.size());
        Iterator<String> iter = addressList.iterator();
        while (iter.hasNext()) {
            // Parsing a bare address here may assign and persist a guid. An entry whose address
            // part has no ':' makes the constructor throw IllegalArgumentException.
            StoredBleAddress address = new StoredBleAddress(context, iter.next());
            if (address.getGuid() != null && !address.getGuid().isEmpty()) {
                newAddressList.put(address.getGuid(), address.getAddress());
            }
        }
        return newAddressList.get(guid);
    }

    public static Set<String> getBleAddressSyncList(Context context, SyncDeviceType syncDeviceType) {
        return AppPreferences.getStringSetPreference(context, syncDeviceType + "_ble_address_list", new HashSet<String>());
    }

    public static String getBleGuid(Context context, SyncDeviceType syncDeviceType) {
        return AppPreferences.getStringPreference(context, syncDeviceType + "_ble_guid", null);
    }

    private static Set<String> getDeletedAddress(Context context) {
        return AppPreferences.getStringSetPreference(context, DELETED_ADDRESS_LIST, new HashSet<String>());
    }

    public static String getLastBleAddress(Context context, SyncDeviceType syncDeviceType) {
        return AppPreferences.getStringPreference(context, syncDeviceType + "_ble_address", null);
    }

    public static String getSerialNumberForAddress(Context context, String address) {
        return AppPreferences.getStringPreference(context, address + "_serial", null);
    }

    public static SyncDeviceType getSyncDeviceForAddress(Context context, String address) {
        // The stored value is the uniqueName written by putSyncDeviceForAddress, and
        // DeviceListManager resolves it back to a type.
        String syncDeviceName = AppPreferences.getStringPreference(context, address + "_device", null);
        // No device stored for this address means no meter
        if (syncDeviceName != null) {
            return DeviceListManager.getByName(context, syncDeviceName);
        }
        return SyncDeviceType.NO_METER;
    }

    public static SyncDeviceType getSyncDeviceTypeFromAddress(Context context, String address) {
        Set<String> bleAddresses = AppPreferences.getBleMeters(context);
        for(String bleAddress : bleAddresses) {
            StoredBleAddress sba = new StoredBleAddress(context,bleAddress);
            // Compares only the address part of each entry, then reads the type with the full
            // entry string, because the "_device" key uses the entry as stored. Example: "AA:BB"
            // matches entry "AA:BB__garvelin__g1" and reads key "AA:BB__garvelin__g1_device".
            if(address.equals(sba.getAddress())) {
                return getSyncDeviceForAddress(context, bleAddress);
            }

        }
        return SyncDeviceType.NO_METER;
    }

    public static Set<String> getSyncedGuid(Context context, SyncDeviceType syncDeviceType) {
        return AppPreferences.getStringSetPreference(context, syncDeviceType + "_synced_guid_list", new HashSet<String>());
    }

    public static boolean isAddressDeleted(Context context, String address) {
        Set<String> deletedAddress = getDeletedAddress(context);
        for (String deletedAddr : deletedAddress) {
            // Null members of the stored set are skipped, so a null address is never reported as
            // deleted.
            if (deletedAddr != null && deletedAddr.equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accu-Chek entries match on device type alone. Other types must also match the stored guid.
     */
    public static boolean isStoredDeviceTypePaired(Context context, StoredSyncDeviceType storedDeviceType) {
        Set<String> bleAddresses = AppPreferences.getBleMeters(context);
        Iterator iter = bleAddresses.iterator();
        while(iter.hasNext()) {
            String bleAddress = (String)iter.next();
            SyncDeviceType syncDeviceType = getSyncDeviceForAddress(context, bleAddress);
            StoredBleAddress sba = new StoredBleAddress(context, bleAddress);
            // For a bare non-Accu-Chek entry the guid is whatever the constructor assigned, which
            // is empty when it could not pick one.
            String guid = sba.getGuid();
            // The condition reduces to: same device type, and either an Accu-Chek type or a guid
            // equal to the stored one.
            if (syncDeviceType == storedDeviceType.getSyncDeviceType() &&
                    (SyncDeviceType.isAccuChek(syncDeviceType) || (SyncDeviceType.isAccuChek(syncDeviceType) == false &&
                            guid.equals(storedDeviceType.getGuid())))) {
                return true;
            }
        }
        return false;
    }

    public static void putAddressToDeleted(Context context, String address) {
        Set<String> deletedAddress = getDeletedAddress(context);
        // Adding an address that is already marked leaves the set unchanged.
        deletedAddress.add(address);
        AppPreferences.setStringSetPreference(context, DELETED_ADDRESS_LIST, deletedAddress);
    }

    public static void putBleAddressToSyncList(Context context, SyncDeviceType syncDeviceType, String address) {
        Set<String> addresses = getBleAddressSyncList(context, syncDeviceType);
        addresses.add(address);
        AppPreferences.setStringSetPreference(context, syncDeviceType + "_ble_address_list", addresses);
    }

    public static void putBleGuid(Context context, StoredSyncDeviceType storedSyncDeviceType) {
        String storedGuid = storedSyncDeviceType.getGuid();
        // A null guid writes nothing, so the guid already stored for the type stays.
        if (storedGuid != null) {
            AppPreferences.setStringPreference(context, storedSyncDeviceType.getSyncDeviceType() + "_ble_guid", storedGuid);
        }
    }

    public static void putBleMeter(Context context, String address, SyncDeviceType syncDeviceType) {
        Set<String> addresses = AppPreferences.getBleMeters(context);
        // Non-Accu-Chek meters are stored as the address plus the type's current guid from
        // putBleGuid, and Accu-Chek meters as the bare address. The device type is then written
        // under that same entry string, so later lookups must use the entry form.
        String addressToWrite = !SyncDeviceType.isAccuChek(syncDeviceType) ? new StoredBleAddress(address, getBleGuid(context, syncDeviceType)).toString(): address;
        addresses.add(addressToWrite);
        AppPreferences.setBleMeters(context, addresses);
        putSyncDeviceForAddress(context, addressToWrite, syncDeviceType);
    }

    public static void putGuidToSynced(Context context, StoredSyncDeviceType storedSyncDeviceType) {
        SyncDeviceType syncDeviceType = storedSyncDeviceType.getSyncDeviceType();
        Set<String> guids = getSyncedGuid(context, syncDeviceType);
        guids.add(storedSyncDeviceType.getGuid());
        AppPreferences.setStringSetPreference(context, syncDeviceType + "_synced_guid_list", guids);
    }

    public static void putLastBleAddress(Context context, SyncDeviceType syncDeviceType, String address) {
        // Don't overwrite the stored address with null
        if (address != null) {
            AppPreferences.setStringPreference(context, syncDeviceType + "_ble_address", address);
        }
    }

    public static void putSerialNumberForAddress(Context context, String address, String serial) {
        // A null serial writes nothing, and any earlier serial for the address stays.
        if (serial != null) {
            AppPreferences.setStringPreference(context, address + "_serial", serial);
        }
    }

    public static void putSyncDeviceForAddress(Context context, String address, SyncDeviceType syncDeviceType) {
        String writeableSyncName = "";
        // A null type is stored as NO_METER's unique name rather than leaving the key unset.
        if (syncDeviceType == null) {
            writeableSyncName = SyncDeviceType.NO_METER.uniqueName;
        } else {
            writeableSyncName = syncDeviceType.uniqueName;
        }
        AppPreferences.setStringPreference(context, address + "_device", writeableSyncName);
    }

    private static void removeAddressFromDeleted(Context context, String address) {
        Set<String> deletedAddress = getDeletedAddress(context);
        deletedAddress.remove(address);
        AppPreferences.setStringSetPreference(context, DELETED_ADDRESS_LIST, deletedAddress);
    }

    public static void removeBleAddressFromList(Context context, SyncDeviceType syncDeviceType, String address) {
        // The deleted mark and the sync-list entry are both removed for the same address string.
        if (isAddressDeleted(context, address)) {
            removeAddressFromDeleted(context, address);
        }
        AppPreferences.removePartValue(context, syncDeviceType + "_ble_address_list", address);
    }

    public static void removeBleMeterAddress(Context context, String address, UnpairBleHandler unpairBleHandler) {
        Set<String> addresses = AppPreferences.getBleMeters(context);
        // Copies the entry set first, so the set read from preferences is not changed while it is
        // iterated.
        Set<String> newAddresses = new HashSet<String>();
        Iterator<String> it = addresses.iterator();
        while (it.hasNext()) {
            newAddresses.add(it.next());
        }

        // The type is read from the full entry's "_device" key before anything is cleared, because
        // later steps depend on it.
        SyncDeviceType syncDeviceType = getSyncDeviceForAddress(context,address);

        Iterator<String> iter = addresses.iterator();
        while (iter.hasNext()) {
            Object storedAddress = iter.next();
            // Matching is on the exact entry string, so passing a bare address does not remove an
            // "address__garvelin__guid" entry.
            if (storedAddress.equals(address)) {
                newAddresses.remove(storedAddress);
            }
        }

        AppPreferences.setBleMeters(context, newAddresses);

        // Tempo smart buttons are stopped explicitly on unpairing
        String deviceAddress = address.split("[_][_]garvelin[_][_]")[0];
        if (syncDeviceType == SyncDeviceType.TEMPO_SMART_BUTTON) {
            new InsulinDeviceStarter(context, deviceAddress).disconnect();
        }

        AppPreferences.clearDeviceMetadata(context, syncDeviceType, deviceAddress);
        AppPreferences.clearRecalledDevice(context, syncDeviceType, deviceAddress);

        unpairBleHandler.removePairing(deviceAddress);

        removeBleAddressFromList(context, syncDeviceType, address.split("[_][_]garvelin[_][_]")[0]);

        SharedPreferences ppBleValues = AppPreferences.getSecurePreferences(context);
        // The secure preference is keyed by the full entry string and is removed synchronously
        // with commit.
        ppBleValues.edit().remove(address).commit();

    }

    public static void removeSyncedDeviceGuid(Context context, StoredSyncDeviceType storedSyncDeviceType) {
        AppPreferences.removePartValue(context, storedSyncDeviceType.getSyncDeviceType() + "_synced_guid_list", storedSyncDeviceType.getGuid());
    }

    public static void replaceBleMeterGuid(Context context, StoredBleAddress address, String newGuid) {

        String addr = address.getAddress();
        StoredBleAddress newAddress = new StoredBleAddress(addr,newGuid);
        Set<String> addresses = AppPreferences.getBleMeters(context);

        // An empty guid means the entry is stored as a bare address, so that string is removed.
        // Otherwise the "address__garvelin__guid" form is removed.
        if(address.getGuid().equals(""))
            addresses.remove(address.getAddress().toString());
        else
            addresses.remove(address.toString());

        String strAddress = newAddress.toString();
        addresses.add(strAddress);

        // Copies the device type from the old entry's "_device" key to the new entry's key,
        // reading from whichever form the entry was stored in.
        if(address.getGuid().equals(""))
            BleMeterStorageManager.putSyncDeviceForAddress(context, strAddress, BleMeterStorageManager.getSyncDeviceForAddress(context, address.getAddress()));
        else
            BleMeterStorageManager.putSyncDeviceForAddress(context, strAddress, BleMeterStorageManager.getSyncDeviceForAddress(context, address.toString()));

        // The entry set is written last, after the new entry's device type is already in place.
        AppPreferences.setBleMeters(context, addresses);
    }

    public static void removeBleMeterAddress(Context context, StoredSyncDeviceType storedSyncDeviceType, UnpairBleHandler unpairBleHandler, Class<? extends  Service> dexcomServiceClass) {
        SyncDeviceType syncDeviceType = storedSyncDeviceType.getSyncDeviceType();
        String deviceGuid = storedSyncDeviceType.getGuid();
        Set<String> addresses = AppPreferences.getBleMeters(context);
        Iterator iter = addresses.iterator();
        while(iter.hasNext()) {
            String address = (String)iter.next();
            SyncDeviceType dbSyncDeviceType = BleMeterStorageManager.getSyncDeviceForAddress(context, address);
            // Accu-Chek entries of the requested type are removed on type alone, whatever their
            // guid.
            if(SyncDeviceType.isAccuChek(dbSyncDeviceType) && syncDeviceType.equals(dbSyncDeviceType)){
                removeBleMeterAddress(context, address, unpairBleHandler);
            } else {
                // With a guid, only address-plus-guid entries of the same type whose guid part
                // equals it are removed.
                if (deviceGuid != null) {
                    // Using a limit of -1 in split keeps a trailing empty token, so
                    // "AA:BB__garvelin__" yields guid "" instead of failing on index 1.
                    if (dbSyncDeviceType.equals(syncDeviceType) && address.contains("__garvelin__") && deviceGuid.equals(address.split("[_][_]garvelin[_][_]", -1)[1])) {
                        // A Dexcom transmitter's expiration, notification and invalid-reading
                        // state is reset and its service stopped before the entry is removed.
                        if(syncDeviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                            //Reset the dexcom data if you delete a paired transmitter
                            AppPreferences.setDexcomTransmitterDaysUntilExpiration(context, -1);
                            AppPreferences.setDexcomTransmitterLastNotificationSent(context, -1);
                            AppPreferences.setDexcomTransmitterLastInvalidEgvTime(context, 0);
                            context.stopService(new Intent(context, dexcomServiceClass));
                        }
                        removeBleMeterAddress(context, address, unpairBleHandler);
                    }
                } else {
                    // Without a guid, any entry equal to an address in the type's sync list is
                    // removed. That list holds bare addresses added by StoredBleAddress, so this
                    // branch matches bare-address entries.
                    Set<String> AddressesSyncList = getBleAddressSyncList(context, syncDeviceType);
                    Iterator iter2 = AddressesSyncList.iterator();
                    while(iter2.hasNext()) {
                        String bleaddress = (String)iter2.next();
                        if (address.equals(bleaddress)) {
                            removeBleMeterAddress(context, address, unpairBleHandler);
                        }
                    }

                }
            }
        }
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private BleMeterStorageManager() {
    }
}
