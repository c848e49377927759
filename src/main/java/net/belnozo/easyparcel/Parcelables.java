package net.belnozo.easyparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Entry point of the parcel runtime. The parcelers come from the ParcelerList that
 * EasyParcelParcelerList registers when it is loaded; it is loaded on first use, by name.
 */
public final class Parcelables {

    private static final String PARCELER_LIST_CLASS = "net.belnozo.easyparcel.EasyParcelParcelerList";

    private static volatile ParcelerList parcelerList;

    private Parcelables() {
    }

    public static void setParcelerList(ParcelerList list) {
        parcelerList = list;
    }

    /**
     * A creator that finds the class's parceler when it is first used, so that CREATOR fields can be
     * set while the classes and the list are still loading.
     */
    public static <T extends Parcelable> Parcelable.Creator<T> getCreator(final Class<T> clazz) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                Parcelable.Creator<T> creator = getParceler(clazz).getCreator();
                if (creator == null) {
                    throw new IllegalStateException("No creator for abstract " + clazz.getName());
                }
                return creator.createFromParcel(in);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> void readFromParcel(T object, Parcel in) {
        getParceler((Class<T>) object.getClass()).readFromParcel(object, in);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> void writeToParcel(T object, Parcel out, int flags) {
        getParceler((Class<T>) object.getClass()).writeToParcel(object, out, flags);
    }

    /**
     * The parceler of the class, else of its nearest registered superclass.
     */
    @SuppressWarnings("unchecked")
    static <T extends Parcelable> Parceler<T> getParceler(Class<T> clazz) {
        ParcelerList list = getParcelerList();
        for (Class<?> c = clazz; c != null && Parcelable.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Parceler<T> parceler = list.getParcelerForClass((Class<T>) c);
            if (parceler != null) {
                return parceler;
            }
        }
        throw new IllegalArgumentException("No parceler registered for " + clazz.getName());
    }

    static ParcelerList getParcelerList() {
        if (parcelerList == null) {
            try {
                Class.forName(PARCELER_LIST_CLASS, true, Parcelables.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Parceler list is missing", e);
            }
        }
        return parcelerList;
    }
}
