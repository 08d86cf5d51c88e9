/*
 * Pairs a CardWithVersoes with an int tipo and copies both through an Android Parcel, nesting the
 * card's own parcel data.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemDownload implements Parcelable {
    public CardWithVersoes music;
    public int tipo;

    /**
     * readParcelable finds the nested CREATOR through CardWithVersoes's class loader;
     * writeParcelable writes the class name first, so a null music reads back as null.
     */
    public ItemDownload(Parcel in) {
        music = in.readParcelable(CardWithVersoes.class.getClassLoader());
        tipo = in.readInt();
    }

    public static final Creator<ItemDownload> CREATOR = new Creator<ItemDownload>() {
        @Override
        public ItemDownload createFromParcel(Parcel in) {
            return new ItemDownload(in);
        }

        @Override
        public ItemDownload[] newArray(int size) {
            return new ItemDownload[size];
        }
    };

    public ItemDownload() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(music, flags);
        dest.writeInt(tipo);
    }
}
