/*
 * Holds nome, idArtista and foto, which can be sent through an Android Parcel and sorted by nome.
 * The Parcel constructor reads values in the exact order writeToParcel writes them (string, long,
 * string); reordering only one side would shift every later value.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Artista  implements Parcelable,Comparable<Artista>{
    public String nome;
    public long idArtista;
    public String foto;

    public static final Creator<Artista> CREATOR = new Creator<Artista>() {
        @Override
        public Artista createFromParcel(Parcel in) {
            return new Artista(in);
        }

        @Override
        public Artista[] newArray(int size) {
            return new Artista[size];
        }
    };

    public Artista() {
    }

    protected Artista(Parcel in) {
        nome = in.readString();
        idArtista = in.readLong();
        foto = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nome);
        dest.writeLong(idArtista);
        dest.writeString(foto);
    }

    @Override
    public int compareTo(Artista o) {
        // Sorts by nome with case-sensitive String order; a null nome throws NullPointerException.
        return nome.compareTo(o.nome);
    }
}
