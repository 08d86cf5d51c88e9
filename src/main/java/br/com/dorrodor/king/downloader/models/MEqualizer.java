/*
 * Holds an enable flag, an int mCurPreset and an mBandLevels int array, copied through an Android
 * Parcel as a byte, an int and an int array, in that order.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MEqualizer implements Parcelable{
    public boolean enable;
    public int mCurPreset;
    public int[] mBandLevels;

    protected MEqualizer(Parcel in) {
        enable = in.readByte() != 0;
        mCurPreset = in.readInt();
        // createIntArray reads the length that writeIntArray wrote, then that many ints; a null
        // mBandLevels is written as length -1 and reads back as null.
        mBandLevels = in.createIntArray();
    }

    public static final Creator<MEqualizer> CREATOR = new Creator<MEqualizer>() {
        @Override
        public MEqualizer createFromParcel(Parcel in) {
            return new MEqualizer(in);
        }

        @Override
        public MEqualizer[] newArray(int size) {
            return new MEqualizer[size];
        }
    };

    public MEqualizer() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enable ? 1 : 0));
        dest.writeInt(mCurPreset);
        dest.writeIntArray(mBandLevels);
    }
}
