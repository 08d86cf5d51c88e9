/*
 * Holds titulo, album, albumId, artista, path and foto, which can be sent through an Android
 * Parcel and sorted by titulo. The Parcel constructor reads the six values in the order
 * writeToParcel writes them: two strings, a long, then three strings. Changing the order on one
 * side only would misread every later field.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Musica implements Parcelable, Comparable<Musica> {
    public String titulo;
    public String album;
    public long albumId;
    public String artista;
    public String path;
    public String foto;

    public static final Creator<Musica> CREATOR = new Creator<Musica>() {
        @Override
        public Musica createFromParcel(Parcel in) {
            return new Musica(in);
        }

        @Override
        public Musica[] newArray(int size) {
            return new Musica[size];
        }
    };

    public Musica() {

    }

    protected Musica(Parcel in) {
        titulo = in.readString();
        album = in.readString();
        albumId = in.readLong();
        artista = in.readString();
        path = in.readString();
        foto = in.readString();
    }

    @Override
    public int compareTo(Musica o) {
        // Case-sensitive String comparison on titulo; throws NullPointerException if either titulo
        // is null, so every item needs a titulo before a list of them is sorted.
        return titulo.compareTo(o.titulo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titulo);
        dest.writeString(album);
        dest.writeLong(albumId);
        dest.writeString(artista);
        dest.writeString(path);
        dest.writeString(foto);
    }
}
