/*
 * Holds an album's nome, albumId, artista and foto so it can be sent through an Android Parcel and
 * sorted by nome. The Parcel constructor and writeToParcel must keep the same field order (string,
 * long, string, string), because a Parcel stores values by position and not by name.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Album implements Parcelable,Comparable<Album>{
    public String nome;
    public long albumId;
    public String artista;
    public String foto;

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public Album() {

    }

    protected Album(Parcel in) {
        nome = in.readString();
        albumId = in.readLong();
        artista = in.readString();
        foto = in.readString();
    }

    @Override
    public int compareTo(Album o) {
        // Case-sensitive String order on nome; a null nome on either side throws
        // NullPointerException.
        return nome.compareTo(o.nome);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome);
        dest.writeLong(albumId);
        dest.writeString(artista);
        dest.writeString(foto);
    }
}
