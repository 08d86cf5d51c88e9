/*
 * Display record with titulo, subTitulo, two photo strings, link, linkArtista, idMusica, lancado
 * and an int backgroundColor, which can be moved between components through an Android Parcel and
 * sorted by titulo. The private fields go through getters and setters, while idMusica and lancado
 * are public fields that also have setters. The Parcel constructor reads exactly the sequence
 * writeToParcel writes, so any new field must be added at the same position in both methods.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable,Comparable<Card>{
    private String titulo;
    /**
     * Starts as an empty string, so a card built with the no-arg constructor returns "" here until
     * it is set; a null written to a parcel still reads back as null.
     */
    private String subTitulo = "";
    private String foto;
    private String fotoSmall;
    private String link;
    private String linkArtista;
    public String idMusica;
    public String lancado;
    private int backgroundColor;

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    public Card() {

    }

    /**
     * Reads idMusica, link, linkArtista, lancado, backgroundColor and then the four display
     * strings, mirroring writeToParcel value for value.
     */
    protected Card(Parcel in) {
        idMusica = in.readString();
        link = in.readString();
        linkArtista = in.readString();
        lancado = in.readString();
        backgroundColor = in.readInt();
        titulo = in.readString();
        subTitulo = in.readString();
        foto = in.readString();
        fotoSmall = in.readString();
    }

    public String getFotoSmall() {
        return fotoSmall;
    }

    public void setFotoSmall(String fotoSmall) {
        this.fotoSmall = fotoSmall;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getSubTitulo() {
        return subTitulo;
    }

    public void setSubTitulo(String subTitulo) {
        this.subTitulo = subTitulo;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getLinkArtista() {
        return linkArtista;
    }

    public void setLinkArtista(String linkArtista) {
        this.linkArtista = linkArtista;
    }

    public void setIdMusica(String idMusica) {
        this.idMusica = idMusica;
    }

    public void setLancado(String lancado) {
        this.lancado = lancado;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idMusica);
        dest.writeString(link);
        dest.writeString(linkArtista);
        dest.writeString(lancado);
        dest.writeInt(backgroundColor);
        dest.writeString(titulo);
        dest.writeString(subTitulo);
        dest.writeString(foto);
        dest.writeString(fotoSmall);
    }

    @Override
    public int compareTo(Card o) {
        // Orders by titulo case-sensitively; a card whose titulo was never set holds null, which
        // makes this throw NullPointerException.
        return titulo.compareTo(o.getTitulo());
    }
}
