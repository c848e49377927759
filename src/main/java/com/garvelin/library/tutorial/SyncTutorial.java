/*
 * Keeps an ordered list of tutorial screens and moves it through an Android Parcel: the count is
 * written first, then each screen as a Serializable, and the private constructor reads them back
 * in that same order.
 */
package com.garvelin.library.tutorial;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SyncTutorial implements Parcelable{

    public static final Creator<SyncTutorial> CREATOR = new Creator<SyncTutorial>() {
        public SyncTutorial createFromParcel(Parcel parcel) {
            return new SyncTutorial(parcel);
        }

        public SyncTutorial[] newArray(int i) {
            return new SyncTutorial[i];
        }
    };
    private final List<SyncTutorialScreen> mTutorialScreens;

    public void addScreen(SyncTutorialScreen argTutorialScreen) {
        mTutorialScreens.add(argTutorialScreen);
    }

    public SyncTutorial() {
        mTutorialScreens = new ArrayList<SyncTutorialScreen>();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // The count goes first so the reading constructor knows how many entries follow, and the
        // two sides must keep this order.
        parcel.writeInt(mTutorialScreens.size());
        for (int j = 0; j < mTutorialScreens.size(); j++) {
            parcel.writeSerializable(mTutorialScreens.get(j));
        }
    }

    private SyncTutorial(Parcel parcel) {
        int screensSize = parcel.readInt();
        mTutorialScreens = new ArrayList<>();

        for (int i = 0; i < screensSize; i++) {
            mTutorialScreens.add((SyncTutorialScreen)parcel.readSerializable());
        }
    }

    /**
     * Returns the live list rather than a copy, so callers' changes alter this tutorial.
     */
    public List<SyncTutorialScreen> getScreens() {
        return mTutorialScreens;
    }
}
