/*
 * Bundle of flags and numbers whose defaults come from the no-arg constructor, passed between
 * Android components through a Parcel. The Parcel constructor reads the nine fields in the same
 * order writeToParcel writes them. Booleans travel as single bytes and theme as an int.
 */
package br.com.dorrodor.king.downloader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Configuracao implements Parcelable{
    public boolean carregarLetra;
    public short theme;
    public boolean permitirNotificacao;
    public String path_download;
    public boolean modoDadosMoveis;
    public int qtdDownload;
    public int qualidadeMusic;
    public int qualidadeStream;
    public int menorTime;

    public static final Creator<Configuracao> CREATOR = new Creator<Configuracao>() {
        @Override
        public Configuracao createFromParcel(Parcel in) {
            return new Configuracao(in);
        }

        @Override
        public Configuracao[] newArray(int size) {
            return new Configuracao[size];
        }
    };

    /**
     * Defaults: qtdDownload 3, qualidadeMusic and qualidadeStream 128, menorTime 30000,
     * permitirNotificacao true, the other two flags false and theme 0; path_download stays null.
     */
    public Configuracao() {
        carregarLetra = false;
        theme = 0;
        permitirNotificacao = true;
        modoDadosMoveis = false;
        qtdDownload = 3;
        qualidadeMusic = 128;
        qualidadeStream = 128;
        menorTime = 30000;
    }

    protected Configuracao(Parcel in) {
        // Each boolean is stored as one byte, 1 or 0, and any non-zero byte reads back as true.
        carregarLetra = in.readByte() != 0;
        // theme is a short written with writeInt; every short fits in an int, so this cast
        // restores it exactly, for example -1 stays -1.
        theme = (short) in.readInt();
        permitirNotificacao = in.readByte() != 0;
        path_download = in.readString();
        modoDadosMoveis = in.readByte() != 0;
        qtdDownload = in.readInt();
        qualidadeMusic = in.readInt();
        qualidadeStream = in.readInt();
        menorTime = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (carregarLetra ? 1 : 0));
        dest.writeInt(theme);
        dest.writeByte((byte) (permitirNotificacao ? 1 : 0));
        dest.writeString(path_download);
        dest.writeByte((byte) (modoDadosMoveis ? 1 : 0));
        dest.writeInt(qtdDownload);
        dest.writeInt(qualidadeMusic);
        dest.writeInt(qualidadeStream);
        dest.writeInt(menorTime);
    }
}
