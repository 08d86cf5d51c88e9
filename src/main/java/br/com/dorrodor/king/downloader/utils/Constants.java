package br.com.dorrodor.king.downloader.utils;

/**
 * Codes shared by the screens, adapters and services. Content types, fragment codes, home
 * section types, player broadcast codes and SaveFrag keys are kept apart from each other and from
 * the literals that share their roles (44, 129, 214, 654, 728, 765, 928, 19971 and the player codes
 * 2, 3, 49, 99, 712). TabInicio passes its tab number as a content type, so GENERO, ART, ALB and
 * PLAYLISTS are 1 to 4.
 */
public class Constants {

    // content types
    public static final int GENERO = 1;
    /**
     * ART, ALB and PLAYLISTS double as TabInicio's tab numbers, so renumbering them changes which
     * tab is meant.
     */
    public static final int ART = 2;
    public static final int ALB = 3;
    public static final int PLAYLISTS = 4;
    public static final int MUS = 5;
    public static final int RADIO = 6;
    public static final int ALBNET = 7;
    public static final int ALBSDCARD = 8;
    public static final int MUSDCARD = 9;
    /**
     * Values 10 to 19 are left out of the content types.
     */
    public static final int HISTORICO = 20;
    public static final int VERSOES = 21;

    // home sections
    public static final int TOP_DEEZER = 22;
    public static final int TOP_YOUT = 23;
    public static final int RECOMENDADO = 24;
    public static final int ADS = 25;

    // fragment codes, also the fragments' tags and back stack names
    public static final int PLAYERFRAG = 30;
    public static final int SEARCHFRAG = 31;
    public static final int ARTISTAFRAG = 32;
    public static final int DISCOGRAFIAFRAG = 33;
    public static final int GENEROFRAG = 34;
    public static final int HISTORICOFRAG = 35;
    public static final int ITEMSFRAG = 36;
    public static final int MUSICAS_PLAYLIST = 37;
    public static final int MUSICAS_DO_CARTAO = 38;
    public static final int BAIXADAS = 39;

    // player broadcast codes
    public static final int PASSARMUSICA = 50;
    public static final int LINK_DOWNLOAD = 51;
    public static final int EM_REPRODUCAO = 52;
    public static final int PREPARED = 53;

    // permission request codes
    public static final int PERMITION_CODE = 10;
    public static final int RED_SDCARD_PERMITION_SERACH = 11;

    // default theme
    public static final int MEDIA = 0;

    public static final String REQUEST_PLAYER = "request_player";
    public static final String DOWNLOAD = "download";

    // notification buttons and download controls
    public static final String NEXT = "next";
    public static final String PREVIOUS = "previous";
    public static final String PLAYPAUSE = "playpause";
    public static final String CLOSE = "close";
    public static final String SHARE = "share";
    public static final String PLAYPAUSEDOWNLOAD = "playpausedownload";
    public static final String CANCELAR = "cancelar";
    public static final String TERMINOU = "terminou";

    // separators inside downloaded file names (current and previous versions)
    public static final String TAG_DIV = "_wldiv_";
    public static final String TAG_DIV_ANT = "_wl_";

    public static final String VIDEO_YOUTUBE = "https://www.youtube.com/watch?v=";
    public static final String APP_PREFERENCE = "app_preference";
    public static final String error_memory = "Sem espaço no armazenamento";

    // long-press options of the song lists: 0 download, 1 favourites, 2 playlist
    public static CharSequence[] optionsOnLongClick = {"Baixar", "Adicionar aos favoritos", "Adicionar à playlist"};
}
