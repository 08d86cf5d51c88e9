/*
 * Holds titulo, letra and traducao strings plus two boolean flags, copied through an Android
 * Parcel in a fixed order: three strings, then two bytes. Both flags default to false for objects
 * built with the no-arg constructor.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Letra implements Parcelable{
    public String titulo;
    public String letra ;
    public String traducao;
    public boolean isTraducao = false;
    public boolean temTraducao = false;

    public static final Creator<Letra> CREATOR = new Creator<Letra>() {
        @Override
        public Letra createFromParcel(Parcel in) {
            return new Letra(in);
        }

        @Override
        public Letra[] newArray(int size) {
            return new Letra[size];
        }
    };

    public Letra() {

    }

    protected Letra(Parcel in) {
        titulo = in.readString();
        letra = in.readString();
        traducao = in.readString();
        // Flags are stored as bytes, 1 for true and 0 for false, and reading treats any non-zero
        // byte as true.
        isTraducao = in.readByte() != 0;
        temTraducao = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titulo);
        dest.writeString(letra);
        dest.writeString(traducao);
        dest.writeByte((byte) (isTraducao ? 1 : 0));
        dest.writeByte((byte) (temTraducao ? 1 : 0));
    }
}
