/*
 * Builds the grouping of supported sync device types, keyed by manufacturer, for picking a device.
 * A static initializer caches, in enum order, the types flagged supportedThisRelease. Each request
 * filters that cache with the caller's predicate and keeps only types whose transport is allowed.
 * It then groups those types by manufacturer and, when recent meters are given, adds a reversed
 * copy of them under RECENT. In kiosk mode the map is built with a comparator that ranks INSULET
 * ahead of every other manufacturer.
 */
package com.garvelin.syncdevicetypes;

import android.content.Context;

import com.garvelin.util.GKConfig;
import com.garvelin.util.GroupedListMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

public class SyncDeviceConstants {
    static final String VIDEO_ACCUCHEK = "accuchek";
    static final String VIDEO_ARKRAY = "arkray";
    static final String VIDEO_BAYER = "bayer";
    static final String VIDEO_CARESENS = "caresens";
    static final String VIDEO_FREESTYLE = "freestyle";
    static final String VIDEO_GLUCOCARD = "glucocard";
    static final String VIDEO_NIPRO = "nipro";
    static final String VIDEO_NONE = "none";
    static final String VIDEO_ONETOUCH = "onetouch";
    static final String VIDEO_RELION = "relion";
    static final String VIDEO_TRUERESULT = "trueresult";

    /**
     * Built once at class load and wrapped as unmodifiable, so the per-call predicates can never
     * change it.
     */
    private static final List<SyncDeviceType> SUPPORTED_SYNC_DEVICE_TYPES_ALL_TRANSPORTS;

    static {
        List<SyncDeviceType> syncDeviceTypes = new ArrayList<>();
        for (SyncDeviceType syncDeviceType : SyncDeviceType.values()) {
            if (syncDeviceType.supportedThisRelease) {
                syncDeviceTypes.add(syncDeviceType);
            }
        }

        SUPPORTED_SYNC_DEVICE_TYPES_ALL_TRANSPORTS = Collections.unmodifiableList(syncDeviceTypes);
    }

    /**
     * includeUsb decides whether USB and INSULET transports are eligible; everything else is
     * delegated.
     */
    public static GroupedListMap<SyncDeviceManufacturer, SyncDeviceType> getSupportedSyncDevicesForSupportedTransports(Context context,
                                                                                                                       Predicate<SyncDeviceType> filter,
                                                                                                                       boolean includeUsb,
                                                                                                                       List<SyncDeviceType> recentBgmDevices) {
        return getSupportedSyncDevicesForSupportedTransportsGroupedListMap(context, getSupportedTransportTypes(includeUsb), filter, recentBgmDevices);
    }

    private static GroupedListMap<SyncDeviceManufacturer, SyncDeviceType> getSupportedSyncDevicesForSupportedTransportsGroupedListMap(Context context, List<TransportType> supportedTransportTypes, Predicate<SyncDeviceType> filter, List<SyncDeviceType> recentBgmDevices) {
        GroupedListMap<SyncDeviceManufacturer, SyncDeviceType> result;
        // Kiosk comparator: INSULET against any other manufacturer returns -1, the reverse returns
        // 1, and two non-INSULET (or two INSULET) values fall back to their compareTo order.
        if (GKConfig.isKiosk(context)) {
            result = new GroupedListMap<>((syncDeviceManufacturer1, syncDeviceManufacturer2) -> {
                boolean manu1IsInsulet = syncDeviceManufacturer1.equals(SyncDeviceManufacturer.INSULET);
                boolean manu2IsInsulet = syncDeviceManufacturer2.equals(SyncDeviceManufacturer.INSULET);
                if (manu1IsInsulet == manu2IsInsulet) {
                    // standard order comparison to group by manufacturer
                    return syncDeviceManufacturer1.compareTo(syncDeviceManufacturer2);
                } else if (manu1IsInsulet) {
                    // insulet devices to top for kiosk
                    return -1;
                } else {
                    // all others to bottom
                    return 1;
                }
            });
        } else {
            // normal behavior
            result = new GroupedListMap<>();
        }

        // The caller's predicate runs on every cached type before any transport check.
        Iterable<SyncDeviceType> filteredDeviceList = Stream.of(SUPPORTED_SYNC_DEVICE_TYPES_ALL_TRANSPORTS).filter(filter).collect(Collectors.toList());
        for (SyncDeviceType deviceType : filteredDeviceList) {
            // A type the predicate accepted is still dropped when its transport is not in the
            // allowed list.
            if (supportedTransportTypes.contains(deviceType.transportType)) {
                List<SyncDeviceType> syncDeviceTypes = result.get(deviceType.manufacturer);
                // The first type seen for a manufacturer creates its list; later ones append, so
                // each group keeps the cache's enum order.
                if (syncDeviceTypes == null) {
                    syncDeviceTypes = new ArrayList<>();
                    result.put(deviceType.manufacturer, syncDeviceTypes);
                }
                syncDeviceTypes.add(deviceType);
            }
        }

        if (recentBgmDevices != null && !recentBgmDevices.isEmpty()) {
            // The RECENT group holds a reversed copy, so the caller's list keeps its order.
            List<SyncDeviceType> recentDevices = new ArrayList<>(recentBgmDevices);
            // Example: a recent list [A, B, C] is stored as [C, B, A].
            Collections.reverse(recentDevices);
            result.put(SyncDeviceManufacturer.RECENT, recentDevices);
        }

        return result;
    }

    /**
     * Every transport value is allowed except USB and INSULET, which join only when includeUsb is
     * true; the result follows enum order.
     */
    private static List<TransportType> getSupportedTransportTypes(boolean includeUsb) {
        ArrayList<TransportType> result = new ArrayList<>();

        for (TransportType value : TransportType.values()) {
            if ((value != TransportType.USB && value != TransportType.INSULET) || includeUsb) {
                result.add(value);
            }
        }

        return result;
    }
}
