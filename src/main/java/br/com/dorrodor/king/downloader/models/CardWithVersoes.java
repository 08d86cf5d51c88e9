/*
 * Card-like record that also carries albumName, the idAlbum and idArtista numbers, and a nested
 * list of Card objects in versoes. All of it passes through an Android Parcel, and the objects
 * sort by titulo. writeToParcel and the Parcel constructor must agree on the order: eight strings,
 * idAlbum, albumName, idArtista, then the typed Card list. It has no backgroundColor, so its
 * parcel layout differs from Card's, and neither class can read the other's data.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CardWithVersoes implements Parcelable, Comparable<CardWithVersoes> {
    private String titulo;
    private String subTitulo = "";
    private String foto;
    private String fotoSmall;
    private String link;
    private String linkArtista;
    public String idMusica;
    public String lancado;
    public String albumName;
    /**
     * idAlbum and idArtista start at -1 with the no-arg constructor; a parcel round trip keeps
     * whatever value was set.
     */
    public long idAlbum = -1;
    public long idArtista = -1;

    /**
     * Each element is written with Card's own writeToParcel, so Card's field order governs the
     * nested data.
     */
    private List<Card> versoes;

    public static final Creator<CardWithVersoes> CREATOR = new Creator<CardWithVersoes>() {
        @Override
        public CardWithVersoes createFromParcel(Parcel in) {
            return new CardWithVersoes(in);
        }

        @Override
        public CardWithVersoes[] newArray(int size) {
            return new CardWithVersoes[size];
        }
    };

    public CardWithVersoes() {

    }

    protected CardWithVersoes(Parcel in) {
        idMusica = in.readString();
        link = in.readString();
        linkArtista = in.readString();
        lancado = in.readString();
        titulo = in.readString();
        subTitulo = in.readString();
        foto = in.readString();
        fotoSmall = in.readString();
        idAlbum = in.readLong();
        albumName = in.readString();
        idArtista = in.readLong();
        // Pairs with writeTypedList: the element count comes first and each Card is rebuilt by
        // Card.CREATOR; a null list, written as -1, reads back as null.
        versoes = in.createTypedArrayList(Card.CREATOR);
    }

    public List<Card> getVersoes() {
        return versoes;
    }

    public void setVersoes(List<Card> versoes) {
        this.versoes = versoes;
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
        dest.writeString(titulo);
        dest.writeString(subTitulo);
        dest.writeString(foto);
        dest.writeString(fotoSmall);
        dest.writeLong(idAlbum);
        dest.writeString(albumName);
        dest.writeLong(idArtista);
        dest.writeTypedList(versoes);
    }

    @Override
    public int compareTo(CardWithVersoes o) {
        // Case-sensitive comparison on titulo; throws NullPointerException if either titulo is
        // null.
        return titulo.compareTo(o.getTitulo());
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
}
