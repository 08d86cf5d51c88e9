/*
 * Defines the SQLite schema of the app's local store as a SQLiteOpenHelper, and its constant
 * strings name every table and column used in queries built from them. The framework calls
 * onCreate when the database has no schema and onUpgrade when the stored version is below VERSAO.
 * onUpgrade drops only the tables whose layout changed and then reruns onCreate. The CREATE TABLE
 * IF NOT EXISTS statements there rebuild just the dropped tables and leave the others with their
 * rows. onCreate ends by seeding data through DAO on the same db handle.
 */
package br.com.dorrodor.king.downloader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.DAO;

public class DataBase extends SQLiteOpenHelper {

    /**
     * Database file name and schema version passed to the helper. Raising VERSAO makes the next
     * open call onUpgrade with the old number, so any table whose columns change needs a drop step
     * there keyed on that old number.
     */
    public static final String NOME_DB = "whatlisten";
    public static final int VERSAO = 22;
    public static final String NOMEPLAYLIST = "nome_playlist";
    public static final String ID_PLAYLIST = "_id_playlist";
    public static final String ID_F_ARTISTA = "_id_f_artista";
    public static final String ID_F_PLAYLIST = "_id_f_playlist";
    public static final String ID_F_ALBUM = "_id_f_album";
    public static final String TABLE_PLAYLIST = "playlist";
    public static final String TABLE_LOGGED = "logged";
    public static final String TABLE_EM_ALTA = "em_alta";
    public static final String TABLE_HISTORICO = "historico";
    public static final String TABLE_RECOMENDADO = "recomendado";
    public static final String TABLE_TOP = "top";
    public static final String TABLE_MUSIC = "music";
    public static final String ID_MUSIC = "_id_music";
    public static final String PATHMUSIC = "path";
    public static final String ID_LOGGED = "_id_logged";
    public static final String FOTO = "foto";
    public static final String EMAIL = "email";
    public static final String SENHA = "senha";
    public static final String DAYS = "days";
    public static final String QTD_TOCADO = "qtd_tocado";
    public static final String QTD_DOWNLOAD = "qtd_download";
    public static final String QTD_DOWN = "qtd_down";
    public static final String CONFIRMADA = "confirmada";
    /**
     * TITLE_LETRA and TITLE both map to the column title, so the lyrics table and the track tables
     * share that column name.
     */
    public static final String TITLE_LETRA = "title";
    public static final String TABLE_LETRA = "table_letra";
    public static final String SEARCH_LETRA = "search";
    public static final String TRADUCAO = "traducao";
    public static final String LETRA = "letra";
    public static final String ID_LETRA = "_id_letra";
    public static final String ARTISTA = "artista";
    public static final String TABLE_CONFIGURACOES = "configuracoes";
    public static final String CARREGAR_LETRA = "carregar_letra";
    public static final String THEME = "theme";
    public static final String MODO_DADOS_MOVEIS = "modo_d_m";
    public static final String QUALIDADE_MUSIC = "qualidade_music";
    public static final String QUALIDADE_STREAM = "qualidade_stream";
    public static final String MENOR_TIME = "menor_time";
    public static final String PATH_DOWNLOAD = "path_down";
    public static final String PERMITIR_NOTIFICACOES = "permitir_no";
    public static final String TABLE_F_ARTISTA = "tb_f_artista";
    public static final String NOME = "nome";
    public static final String IMAGE = "image";
    public static final String TIPO = "tipo";
    public static final String ID_DO_ARTISTA = "_id_do_artista";
    public static final String TABLE_F_PLAYLIST = "tb_f_playlist";
    public static final String ID_DA_PLAYLIST = "_id_da_playlist";
    public static final String TABLE_F_ALBUM = "tb_f_album";
    public static final String ID_DO_ALBUM = "_id_do_album";
    public static final String TABLE_EQUALIZER = "table_equalizer";
    public static final String ENABLE_EQUALIZER = "enable";
    public static final String BANDS_VALUES = "bands_v";
    public static final String ESTILO_EQUALIZER = "estilo_equalizer";
    public static final String DATA ="data" ;
    public static final String TITLE = "title";
    public static final String TABLE_AD_CLICKED = "TABLE_AD_CLICKED";
    public static final String PRO_DAY = "proday";
    public static final String PACKAGE = "PACKAGE";
    public static final String TIPO_CONTA = "tipo_conta";
    /**
     * Kept so onCreate can resolve the localized name of the seeded favorites playlist.
     */
    Context context;

    public DataBase(Context context) {
        super(context, NOME_DB, null, VERSAO);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every CREATE uses IF NOT EXISTS because onUpgrade reruns this whole method after
        // dropping only some tables. Without it, the first table that survived would make its
        // statement fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST
                + " ("
                + ID_PLAYLIST + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOMEPLAYLIST + " text not null"
                + ");");

        // Logged account row. Every field is text and not null, so SQLite rejects an insert that
        // lacks any of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOGGED
                + " ("
                + ID_LOGGED + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FOTO + " text not null ,"
                + EMAIL + " text not null ,"
                + DAYS + " text not null ,"
                + QTD_DOWN + " text not null ,"
                + CONFIRMADA + " text not null ,"
                + NOME + " text not null"
                + ");");


        // historico, em_alta and top share one layout: required title, artist and data, plus
        // optional path, play count and image. The play count is a text column, so callers read it
        // back as a string.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HISTORICO
                + " ("
                + ID_MUSIC + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " text not null ,"
                + ARTISTA + " text not null ,"
                + PATHMUSIC + " text,"
                + DATA + " text not null ,"
                + QTD_TOCADO + " text,"
                + IMAGE + " text"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EM_ALTA
                + " ("
                + ID_MUSIC + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " text not null ,"
                + ARTISTA + " text not null ,"
                + PATHMUSIC + " text,"
                + DATA + " text not null ,"
                + QTD_TOCADO + " text,"
                + IMAGE + " text"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TOP
                + " ("
                + ID_MUSIC + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " text not null ,"
                + ARTISTA + " text not null ,"
                + PATHMUSIC + " text,"
                + DATA + " text not null ,"
                + QTD_TOCADO + " text,"
                + IMAGE + " text"
                + ");");
        // recomendado keeps the same track fields but has no data or play count.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECOMENDADO
                + " ("
                + ID_MUSIC + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE + " text not null ,"
                + ARTISTA + " text not null ,"
                + PATHMUSIC + " text,"
                + IMAGE + " text"
                + ");");

        // The playlist id column has no declared type and references the playlist table, which
        // ties each stored track to a playlist row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MUSIC
                + " ("
                + ID_MUSIC + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ID_PLAYLIST + "  REFERENCES " + TABLE_PLAYLIST + " (" + ID_PLAYLIST + "), "
                + TITLE + " text not null ,"
                + ARTISTA + " text not null ,"
                + PATHMUSIC + " text,"
                + IMAGE + " text"
                + ");");

        // Cached lyrics stored with the required search text and lyric body. The title and the
        // translation may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LETRA
                + " ("
                + ID_LETRA + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TITLE_LETRA + " text ,"
                + SEARCH_LETRA + " text not null ,"
                + TRADUCAO + " text,"
                + LETRA + " text not null"
                + ");");

        // Settings table whose id column name is written as a literal rather than a constant. Only
        // theme and permitir_no are required.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIGURACOES
                + " ("
                + "_id_config" + "  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CARREGAR_LETRA + " text ,"
                + THEME + " text not null ,"
                + MODO_DADOS_MOVEIS + " text,"
                + QTD_DOWNLOAD + " text,"
                + QUALIDADE_MUSIC + " text,"
                + QUALIDADE_STREAM + " text,"
                + MENOR_TIME + " text,"
                + PATH_DOWNLOAD + " text,"
                + PERMITIR_NOTIFICACOES + " text not null"
                + ");");

        // Favourite artists, playlists and albums each keep the remote id as required text.
        // Artists and albums also carry an int tipo column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_F_ARTISTA
                + " ("
                + ID_F_ARTISTA + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOME + " text ,"
                + IMAGE + " text ,"
                + TIPO + " int ,"
                + ID_DO_ARTISTA + " text not null"
                + ");");


        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_F_PLAYLIST
                + " ("
                + ID_F_PLAYLIST + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOME + " text ,"
                + ARTISTA + " text not null ,"
                + IMAGE + " text ,"
                + ID_DA_PLAYLIST + " text not null"
                + ");");


        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_F_ALBUM
                + " ("
                + ID_F_ALBUM + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOME + " text ,"
                + ARTISTA + " text not null ,"
                + IMAGE + " text ,"
                + TIPO + " int ,"
                + ID_DO_ALBUM + " text not null"
                + ");");


        // No primary key is declared here or in the ad-click table, so SQLite's implicit rowid is
        // the only row identity.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EQUALIZER
                + " ("
                + ESTILO_EQUALIZER + " text ,"
                + ENABLE_EQUALIZER + " text not null ,"
                + BANDS_VALUES + " text"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AD_CLICKED
                + " ("
                + DATA + " text not null ,"
                +PACKAGE+ " text not null"
                + ");");


        // Seeding uses a DAO built on the db passed in, because calling the helper's own
        // getWritableDatabase inside onCreate would recurse. These calls run on every pass through
        // onCreate, including the one each upgrade makes.
        DAO dao = new DAO(db);
        dao.insert(context.getString(R.string.favorites));
        dao.configuracoesPadroes();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        try {
            // The two checks are independent, not else-if. Upgrading from version 20 drops both
            // tables, from 21 only configuracoes, and from 22 or later nothing.
            if (oldV < 22) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIGURACOES + ";");
            }
            if (oldV < 21) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGGED + ";");
            }
        } catch (Exception e) {
            // A failed drop is only printed. onCreate still runs, and IF NOT EXISTS then keeps the
            // old table as it was.
            e.printStackTrace();
        }

        //recriar novas coisas...
        onCreate(db);
    }


}
