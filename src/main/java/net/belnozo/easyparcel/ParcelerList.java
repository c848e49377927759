package net.belnozo.easyparcel;

import android.os.Parcelable;

import java.util.Set;

/**
 * The classes that have a parceler, and the parceler of each.
 */
public interface ParcelerList {
    Set<Class<? extends Parcelable>> getAllClasses();

    <T extends Parcelable> Parceler<T> getParcelerForClass(Class<T> clazz);
}
