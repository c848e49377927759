/*
 * Locates readable removable storage and reads a file from it in one of two ways. getIBFFile takes
 * the first USB mass-storage device reported for the context, opens it, reads its block device as
 * FAT12 and closes the device once the read ends or fails. getIbfFileForNonFat12Systems instead
 * walks the storage list built by getStorageList, rewriting USB-looking paths through
 * getEmulatedPath, and returns the first matching readable file in a storage root. getStorageList
 * merges the primary external storage with volume-manager mounts parsed from /proc/mounts, using a
 * path set to skip mount points already listed.
 */
package com.garvelin.devicesync.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvelin.devicesync.libaums.UsbMassStorageDevice;
import com.garvelin.devicesync.libaums.fs.fat12.Fat12FileSystem;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.OmniPodException;
import com.garvelin.util.exception.UsbCableUnpluggedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtility {

    private static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Returns null rather than throwing when nothing is attached, so the caller decides which
     * exception to raise; with several devices only the first reported one is used.
     */
    @Nullable
    private static UsbMassStorageDevice discoverDevice(Context context) {
        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(context);
        if (storageDevices.length == 0) {
            logger.w("no device found!");
            return null;
        }
        return storageDevices[0];
    }

    private static String getEmulatedPath(String originalPath) {
        // The match ignores case, so both "USB" and "usb" trigger the rewrite; for
        // "/mnt/media/usb_drive" only the last segment is kept, giving "/storage/usb_drive".
        if (originalPath.toLowerCase().contains("usb")) {
            return "/storage" + originalPath.substring(originalPath.lastIndexOf('/'));
        } else {
            return originalPath;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @NonNull
    public static ByteBuffer getIBFFile(Context context) throws OmniPodException,
            IOException, UsbCableUnpluggedException {
        UsbMassStorageDevice device = discoverDevice(context);
        if (device == null) {
            throw new UsbCableUnpluggedException();
        }
        // The device must be initialised before getBlockDevice is asked for; the finally block
        // closes it whether the FAT12 read returns, throws, or the null check fails.
        device.init();
        try {
            if (device.getBlockDevice() == null)
                throw new OmniPodException();
            return Fat12FileSystem.read(device.getBlockDevice()).readOmnipodFile();
        } finally {
            device.close();
        }
    }

    /**
     * This is to get a file for non Fat12 based systems.
     *
     * @return the ifb file
     * @throws OmniPodException If no readable file is found or the lookup fails
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @NonNull
    public static File getIbfFileForNonFat12Systems() throws OmniPodException {
        try {
            List<StorageInfo> list = getStorageList();
            for (StorageInfo info : list) {
                // Only entries flagged removable are searched, which excludes the primary storage
                // when the platform reports it as non-removable.
                if (info.removable) {
                    File storage = new File(getEmulatedPath(info.path));
                    if (storage.exists() && storage.canRead() && storage.isDirectory()) {
                        File[] filesInStorageRoot = storage.listFiles();
                        for (File file : filesInStorageRoot) {
                            // The first file in listing order that passes this test and is
                            // readable after setReadable ends the whole search, even if other
                            // storages hold more candidates.
                            if (file.getPath().contains("")) {
                                file.setReadable(true);
                                if (file.canRead()) {
                                    return file;
                                }
                            }
                        }
                    }
                }
            }
            // This throw sits inside the try, so it is caught below like any other exception and
            // callers always receive the OmniPodException built from the caught exception's cause.
            throw new OmniPodException();
        } catch (Exception e) {
            e.printStackTrace();
            throw new OmniPodException(e.getCause());
        }
    }

    private static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        HashSet<String> paths = new HashSet<String>();
        int cur_removable_number = 1;

        // The primary storage counts only when mounted read-write or read-only; it is put at index
        // 0 and takes removable number 1 if removable, otherwise -1.
        if (def_path_available) {
            paths.add(def_path);
            list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable,
                    def_path_removable ? cur_removable_number++ : -1));
        }

        try {
            try (BufferedReader buf_reader = new BufferedReader(new FileReader("/proc/mounts"));) {
                logger.d("/proc/mounts");
                String line;
                while ((line = buf_reader.readLine()) != null) {
                    logger.d(line);
                    // Each /proc/mounts line is space-separated as device, mount point, file
                    // system type, then comma-separated mount options, which is why the tokens are
                    // read in this order.
                    if (line.contains("vfat") || line.contains("")) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        tokens.nextToken(); //device, skip the first element
                        String mount_point = tokens.nextToken();
                        if (paths.contains(mount_point))
                            continue;

                        tokens.nextToken(); //file system type, skipped
                        List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                        boolean readonly = flags.contains("");


                        // Only mounts coming from the volume manager's block devices are kept, and
                        // listed exclusions drop secure and device-mapper mounts among others.
                        if (line.contains("/dev/block/vold") &&
                                !line.contains("/mnt/secure") &&
                                !line.contains("") &&
                                !line.contains("") &&
                                !line.contains("/dev/mapper") &&
                                !line.contains("")) {

                            logger.d("Adding: " + mount_point);


                            paths.add(mount_point);
                            // Each accepted mount is treated as removable and takes the next
                            // number, so with a removable primary storage the first mount found
                            // here becomes number 2.
                            list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing or unreadable /proc/mounts is only printed, so the method still returns
            // whatever was gathered, possibly just the primary storage or an empty list.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    private static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        public final int number;

        public StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * A removable entry with number 2 that is read-only yields "SD card 2 (Read only)", while
         * number 1 gives plain "SD card".
         */
        public String getDisplayName() {
            StringBuilder res = new StringBuilder();
            if (!removable)
                res.append("Internal SD card");
            else if (number > 1)
                res.append("SD card ").append(number);
            else res.append("SD card");
            if (readonly)
                res.append(" (Read only)");
            return res.toString();
        }
    }

    /**
     * Private so the class serves only through its static methods.
     */
    private StorageUtility() {
    }

}
