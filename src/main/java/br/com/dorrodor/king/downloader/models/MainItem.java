/*
 * Groups a title, an int tipo and a list of items, parceled as a string, an int and a typed list,
 * and sorted by title.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MainItem implements Parcelable,Comparable<MainItem>{
    public String title;
    public int tipo;
    /**
     * Raw List; to survive the parcel round trip its elements must be CardWithVersoes, because the
     * reader rebuilds every element with CardWithVersoes.CREATOR.
     */
    public List itens;

    public static final Creator<MainItem> CREATOR = new Creator<MainItem>() {
        @Override
        public MainItem createFromParcel(Parcel in) {
            return new MainItem(in);
        }

        @Override
        public MainItem[] newArray(int size) {
            return new MainItem[size];
        }
    };

    public MainItem() {

    }

    protected MainItem(Parcel in) {
        title = in.readString();
        tipo = in.readInt();
        itens = in.createTypedArrayList(CardWithVersoes.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(tipo);
        dest.writeTypedList(itens);
    }

    @Override
    public int compareTo(MainItem o) {
        // Case-sensitive order on title; a null title throws NullPointerException.
        return title.compareTo(o.title);
    }
}
