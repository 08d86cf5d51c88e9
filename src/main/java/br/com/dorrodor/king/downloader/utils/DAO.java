/*
 * Stores the app's local state in one SQLite database: playlists and their songs, favourite
 * artists, albums and playlists, play history, recommendations, cached card lists, lyrics, the
 * signed-in user, settings, equalizer state and ad-click times. Writers turn CardWithVersoes
 * objects into ContentValues, usually after a search() check so that the same title, name or key
 * is not stored twice. Readers walk a cursor back into cards, often undoing Control.semAspas with
 * Control.colocarAspas and expanding stored paths through getURlYout. Settings, equalizer and
 * logged-in user are single-row tables, each replaced by deleting all rows before one insert.
 * Every method goes through the one db handle set by the constructor, and close() ends that handle
 * for all of them.
 */
package br.com.dorrodor.king.downloader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.database.DataBase;
import br.com.dorrodor.king.downloader.models.Card;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Configuracao;
import br.com.dorrodor.king.downloader.models.Letra;
import br.com.dorrodor.king.downloader.models.MEqualizer;
import br.com.dorrodor.king.downloader.models.RemoteEqualizer;
import br.com.dorrodor.king.downloader.models.User;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance wraps one open database handle, and each method runs its statements on it directly
 * with no transactions.
 */
public class DAO {

    /**
     * Set once by whichever constructor ran, and shared by every query, insert and delete below.
     */
    private SQLiteDatabase db;

    /**
     * Only the Context constructor sets this; insertMusic reads it to get the favourites playlist
     * name, so that path needs a DAO built from a Context.
     */
    private Context context;

    /**
     * Wraps a handle the caller already opened; close() on this DAO will close that same handle.
     */
    public DAO(SQLiteDatabase db){

        this.db = db;

    }

    /**
     * Opens a writable handle through the DataBase helper and keeps the context for string
     * resources.
     */
    public DAO(Context context){

        db = new DataBase(context).getWritableDatabase();

        this.context = context;

    }


    /**
     * Creates a playlist only when no row has this exact name. salvo reports the outcome of that
     * duplicate check: true for a new name, false for a name already present.
     */
    public boolean insert(String nomePlaylist){

        boolean salvo = false;

        String sql = "select * from playlist where nome_playlist == ?;";

        if (!search(sql,new String[]{nomePlaylist})){

            ContentValues values = new ContentValues();

            values.put("nome_playlist", nomePlaylist);

            db.insert("playlist", null, values);

            salvo = true;

        }

        return salvo;

    }

    /**
     * Resets settings to one row of defaults, which getConfiguracoes later reads back.
     */
    public void configuracoesPadroes(){

        AlertUtil.log("configuracoesPadroes", "configuracoesPadroes");

        // SQLiteDatabase.delete treats an empty where clause like null, so every existing row goes
        // and the insert below leaves exactly one.
        delete("configuracoes", "", null);

        ContentValues values = new ContentValues();

        // The flags are stored as 0 or 1; getConfiguracoes turns a flag on only when it reads
        // exactly 1.
        values.put("carregar_letra", 0);
        values.put("permitir_no", 1);
        values.put("modo_d_m", 0);
        values.put("qtd_download", 1);
        // Stored as a double; getConfiguracoes reads it back with getShort, which keeps the
        // integral part.
        values.put("theme", Double.valueOf(Constants.MEDIA));
        // The default download folder is the root of external storage.
        values.put("path_down", Environment.getExternalStorageDirectory().getPath());
        values.put("qualidade_music", 128);
        values.put("qualidade_stream", 128);
        values.put("menor_time", 30000);

        db.insert("configuracoes", null, values);

    }

    /**
     * Replaces the single equalizer row with the current enable flag, preset and, for custom
     * presets, band levels.
     */
    public void saveEqualize(RemoteEqualizer remoteEqualizer){

        AlertUtil.log("configuracoesPadroes", "configuracoesPadroes");

        delete("table_equalizer", "", null);

        ContentValues values = new ContentValues();

        // A Boolean is written as 1 or 0, which equalizerSettings reads back with "> 0".
        values.put("enable", remoteEqualizer.isEnable());
        values.put("estilo_equalizer", remoteEqualizer.getCurrentPreset());
        // Band levels are stored only for preset -1 (custom levels). For a named preset the
        // bands_v column stays empty, so equalizerSettings falls into its catch branch.
        if (remoteEqualizer.getCurrentPreset() == -1 && remoteEqualizer.getProperties().bandLevels != null) {
            // Arrays.toString writes the levels as bracketed, comma-and-space separated text;
            // levels -150, 0 and 300 become "[-150, 0, 300]".
            values.put("bands_v", Arrays.toString(remoteEqualizer.getProperties().bandLevels));
        }

        db.insert("table_equalizer", null, values);

        AlertUtil.log("equalizerSave", remoteEqualizer.isEnable() + "");

    }

    /**
     * Rebuilds an MEqualizer from the stored row. With no row it returns a freshly constructed
     * MEqualizer, and with several rows the last one read wins.
     */
    public MEqualizer equalizerSettings(){

        MEqualizer mEqualizer = new MEqualizer();

        int[] bandVal;

        Cursor cursor = db.rawQuery("select * from table_equalizer;", null);

        if (cursor.getCount() > 0){

            cursor.moveToFirst();

            do {

                mEqualizer.enable = cursor.getInt(cursor.getColumnIndex("enable")) > 0;

                // A value of -1 means custom band levels, the only case saveEqualize stores bands
                // for.
                mEqualizer.mCurPreset = cursor.getShort(cursor.getColumnIndex("estilo_equalizer"));

                // enable and mCurPreset are already set before this block, so a failed band parse
                // still keeps them; only mBandLevels stays unset.
                try {

                    String stringVal = cursor.getString(cursor.getColumnIndex("bands_v"));

                    // Undoes the Arrays.toString format: "[-150, 0, 300]" becomes "-150,0,300",
                    // and the split gives {"-150","0","300"}.
                    stringVal = stringVal.replace("[", "").replace("]", "").replace(" ", "");

                    String[] stringV = stringVal.split(",");

                    bandVal = new int[stringV.length];

                    for (int i = 0; i < stringV.length; i++) {

                        // Each entry must fit in a short, or parseShort throws and the catch below
                        // leaves mBandLevels unset.
                        bandVal[i] = Short.parseShort(stringV[i]);
                    }

                    mEqualizer.mBandLevels = bandVal;

                    AlertUtil.log("equalizer", cursor.getInt(cursor.getColumnIndex("enable")) + " "  + cursor.getShort(cursor.getColumnIndex("estilo_equalizer")) + " "  + bandVal);

                } catch (Exception e) {

                    e.printStackTrace();

                }

            } while (cursor.moveToNext());

        }

        cursor.close();


        return mEqualizer;
    }

    //AQUI É O UPDATE DA TABELA
    public boolean updatePlaylist(String nomePlaylist, String idPlaylist){

        boolean salvo = false;

        String sql = "select * from playlist where nome_playlist == ?;";

        if (!search(sql,new String[]{nomePlaylist})){

            ContentValues values = new ContentValues();

            // Concatenation turns a null name into the text "null" rather than a SQL NULL.
            values.put("nome_playlist", nomePlaylist+"");

            // The id goes into the where clause as raw text, so it must be the numeric
            // _id_playlist value.
            update("playlist", values, "_id_playlist = "+idPlaylist);

            salvo = true;
        }

        return salvo;

    }

    /**
     * Saves lyrics under the search key only the first time that key is seen; later calls keep the
     * existing row. The argument is returned unchanged in both cases.
     */
    public Letra insertLetra(Letra letra, String busca){

        Letra ltr = letra;


        String sql = "select * from table_letra where search = ?;";

        if (!search(sql,new String[]{busca})){

            ContentValues values = new ContentValues();

            // semAspas is applied to each text field on the way in, and getLetra reverses it with
            // colocarAspas.
            values.put("letra", Control.semAspas(letra.letra));
            values.put("search", busca);
            values.put("title", Control.semAspas(letra.titulo));
            values.put("traducao", Control.semAspas(letra.traducao));

            db.insert("table_letra", null, values);

            AlertUtil.log("salvouL", "sim");

        }

        else
        {
            AlertUtil.log("salvouL", "nao");

        }

        return ltr;

    }

    /**
     * Returns null when nothing is stored for the key. If several rows match, the last one read
     * wins.
     */
    public Letra getLetra(String busca){

        Letra letra = null;

        Cursor cursor = db.rawQuery("select * from table_letra where search = ?;", new String[]{busca});

        if (cursor.getCount() > 0){

            cursor.moveToFirst();

            do {

                letra = new Letra();

                letra.letra = Control.colocarAspas(cursor.getString(cursor.getColumnIndex("letra")));
                letra.traducao = Control.colocarAspas(cursor.getString(cursor.getColumnIndex("traducao")));
                // temTraducao and titulo are filled only when a translation was stored; otherwise
                // the title stays at the Letra default.
                if (letra.traducao != null)
                {
                    letra.temTraducao = true;
                    letra.titulo = Control.colocarAspas(cursor.getString(cursor.getColumnIndex("title")));
                }

            } while (cursor.moveToNext());

        }

        cursor.close();

        return letra;

    }

    /**
     * Returns null when no one is logged in. login keeps at most one row, so the loop normally
     * runs once.
     */
    public User getLogged(){

        User user = null;

        SQLiteDatabase dbTemp = db;

        Cursor cursor = dbTemp.rawQuery("select * from logged;", null);

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                user = new User();

                user.id = cursor.getString(cursor.getColumnIndex("_id_logged"));
                user.nome = cursor.getString(cursor.getColumnIndex("nome"));
                user.days = cursor.getInt(cursor.getColumnIndex("days"));
                user.qtd_down = cursor.getInt(cursor.getColumnIndex("qtd_down"));
                user.email = cursor.getString(cursor.getColumnIndex("email"));
                user.foto = cursor.getString(cursor.getColumnIndex("foto"));
                // confirmada is stored as text "1" or "0"; getInt converts it back to a number.
                user.confirmada = cursor.getInt(cursor.getColumnIndex("confirmada")) > 0;

            } while (cursor.moveToNext());

        }

        cursor.close();

        return user;

    }

    /**
     * Replaces whoever was logged in with this user, so the table never holds more than the row
     * inserted here.
     */
    public User login(User user) {

        delete("logged", "", null);

        ContentValues values = new ContentValues();

        values.put("_id_logged", user.id);
        values.put("nome", user.nome);
        values.put("email", user.email);
        values.put("days", user.days);
        values.put("qtd_down", user.qtd_down);
        values.put("foto", user.foto);
        values.put("confirmada", (user.confirmada ? "1" : "0"));

        db.insert("logged", null, values);

        return user;

    }

    /**
     * Upserts one row per package with the click time in epoch milliseconds: it updates the row if
     * the package exists and inserts one otherwise.
     */
    public void insertAdClick(String apk){

        ContentValues values =  new ContentValues();

        values.put("PACKAGE", apk);

        values.put("data", new Date().getTime());

        String sql = "select * from TABLE_AD_CLICKED where PACKAGE == ?;";

        if (search(sql,new String[]{apk})){

            db.update("TABLE_AD_CLICKED", values, "PACKAGE == ?",  new String[]{apk});

            AlertUtil.log("salvou", "update");

        }
        else
        {
            db.insert("TABLE_AD_CLICKED", null, values);

            AlertUtil.log("salvou", "add");
        }

    }

    /**
     * Counts the rows, which is the number of distinct packages clicked, since insertAdClick keeps
     * one row per package.
     */
    public int getAdCount(){

        Cursor cursor = db.rawQuery("select * from TABLE_AD_CLICKED", null);

        AlertUtil.log("sizeBd", cursor.getCount()+"");

        int ret = cursor.getCount();

        cursor.close();

        return ret;
    }

    /**
     * Returns the last click time in epoch milliseconds, or -1 when the package was never clicked;
     * the boxed result is never null.
     */
    public Long getDataAdClicked(String apk){

        long data = -1;

        Cursor cursor = db.rawQuery("select * from TABLE_AD_CLICKED where PACKAGE == ?;", new String[]{apk});

        AlertUtil.log("sizeBd", cursor.getCount()+"");

        if (cursor.getCount() > 0){

            cursor.moveToFirst();

            do {

                data = cursor.getLong(cursor.getColumnIndex("data"));

            } while (cursor.moveToNext());

        }

        cursor.close();

        return data;

    }


    /**
     * Stores every second card of the list, starting at index 1 for lists under six cards and at
     * index 4 otherwise. For example, five cards store indices 1 and 3, and ten cards store 4, 6
     * and 8. Pairs of title and artist already stored are skipped.
     */
    public void insertMusicRecomendado(List<CardWithVersoes> listMusicsCard){

        int tamanho = 1;

        if (listMusicsCard.size() < 6){
            tamanho = 1;
        }
        else
        {
            tamanho = 4;
        }

        for (int i = tamanho; i < listMusicsCard.size(); i = i+2){

            CardWithVersoes card = listMusicsCard.get(i);

            AlertUtil.log("salvou", card.getTitulo()+" - "+card.getSubTitulo());

            String sql = "select * from recomendado where title = ? and artista = ?;";

            if (!search(sql,new String[]{card.getTitulo(), card.getSubTitulo()})){

                // Counting all rows before each insert makes the 200-row limit hold as long as
                // rows arrive one at a time through this method. The row removed is the one with
                // the lowest _id_music.
                Cursor cursor = db.rawQuery("select * from recomendado;", null);

                // keeps at most 200 rows by dropping the oldest one
                if (cursor.getCount() == 200){

                    delete("recomendado", "_id_music IN (SELECT _id_music FROM recomendado ORDER BY _id_music LIMIT 1);", null);

                }

                cursor.close();

                ContentValues values = new ContentValues();

                values.put("title", card.getTitulo());
                values.put("artista", card.getSubTitulo());
                values.put("image", card.getFoto());

                // The artist link, with Constants.VIDEO_YOUTUBE removed, takes precedence over the
                // plain link. On read, getURlYout turns the video id back into the watch-page link.
                if (card.getLinkArtista() != null){

                    values.put("path", card.getLinkArtista().replace(Constants.VIDEO_YOUTUBE,""));

                }
                else
                {
                    values.put("path", card.getLink());
                }

                db.insert("recomendado", null, values);

                AlertUtil.log("salvou", "salvo");

            }
            else
            {
                AlertUtil.log("salvou", "nao");
            }

        }




    }

    /**
     * Stamps every card with today's cache date and replaces the whole table with them.
     */
    public void insertCache(List<CardWithVersoes> listCards, String table){

        Date date = new Date();

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        // This uses the same zero-padded, zero-based-month format that getCache rebuilds for its
        // range check. For example, 5 March 2024 gives "20240205". If either format changes, the
        // cache filter stops matching.
        String resDate = dataCache(calendar);


        // cache() clears the table again before inserting, so the table ends up holding exactly
        // listCards.
        delete(table, "", null);

        cache(table, listCards, resDate);

    }

    /**
     * The day as the cache stores it: year, zero-based month and day, both zero-padded, in ASCII
     * digits whatever the device's language.
     */
    private static String dataCache(Calendar calendar) {
        return String.format(Locale.US, "%d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes one row per card, all carrying the same data string and a play count of "0", after
     * removing every existing row. The table must have the title, artista, image, data, path and
     * qtd_tocado columns.
     */
    public void cache(String tabela ,List<CardWithVersoes> list, String data){

        delete(tabela, "", null);

        for (int i = 0; i < list.size(); i++){

            CardWithVersoes card = list.get(i);

            ContentValues values = new ContentValues();

            // semAspas is applied to title and artist here; getCache undoes it with colocarAspas
            // on read.
            values.put("title", Control.semAspas(card.getTitulo()));
            values.put("artista", Control.semAspas(card.getSubTitulo()));
            values.put("image", card.getFoto());
            values.put("data", data);

            // Same path rule as the recommended list: the artist link without the
            // Constants.VIDEO_YOUTUBE prefix if present, else the plain link.
            if (card.getLinkArtista() != null){

                values.put("path", card.getLinkArtista().replace(Constants.VIDEO_YOUTUBE,""));

            }
            else
            {
                values.put("path", card.getLink());
            }

            values.put("qtd_tocado", "0");

            db.insert(tabela, null, values);

        }

    }

    /**
     * For a title and artist already in history it updates the date and adds one to the play
     * count; for a new pair it inserts a row with count 1, first dropping one row when the table
     * holds 200.
     */
    public void insertMusicHistorico(CardWithVersoes card, String data){

        String sql = "select * from historico where title = ? and artista = ?;";

        if (search(sql,new String[]{card.getTitulo(), card.getSubTitulo()})){

            // execSQL binds the values as arguments, and the increment happens inside SQLite, so
            // the count is not read first.
            db.execSQL("update historico set data = ?, qtd_tocado = qtd_tocado + 1 where title = ? and artista = ?;",
                    new Object[]{""+data, card.getTitulo(), card.getSubTitulo()});

        }
        else
        {

            Cursor cursor = db.rawQuery("select * from historico;", null);

            // keeps at most 200 rows by dropping the oldest one
            if (cursor.getCount() == 200){

                // The row removed here is the one with the smallest stored data value under SQLite
                // ordering, not the lowest id.
                delete("historico", "_id_music IN (SELECT _id_music FROM historico ORDER BY data LIMIT 1);", null);

            }

            cursor.close();

            ContentValues values = new ContentValues();

            values.put("title", card.getTitulo());
            values.put("artista", card.getSubTitulo());
            values.put("image", card.getFoto());
            values.put("data", data);

            if (card.getLinkArtista() != null){

                values.put("path", card.getLinkArtista().replace(Constants.VIDEO_YOUTUBE,""));

            }
            else
            {
                values.put("path", card.getLink());
            }

            values.put("qtd_tocado", "1");

            db.insert("historico", null, values);

            AlertUtil.log("salvou", "salvo");

        }

    }

    /**
     * Joins songs to playlists by id and reports whether the named playlist already holds this
     * title and artist.
     */
    public boolean salvoNaPlaylist(CardWithVersoes card, String nomePlaylist){

        String sql = "select * from music,playlist where music._id_playlist = playlist._id_playlist and nome_playlist = ? and title = ? and artista = ?;";

        return search(sql, new String[]{nomePlaylist, card.getTitulo(), card.getSubTitulo()});

    }

    /**
     * card.idMusica carries a playlist's _id_playlist, as getPlaylists and getMusicFromPlaylist
     * fill it. When temIdMusic is false the id is looked up by name, and get(0) throws
     * IndexOutOfBoundsException if no playlist has that name.
     */
    public void deleteItemPlayliste(CardWithVersoes card, String nomePlaylist, boolean temIdMusic){

        String idPlaylist = card.idMusica;

        if (!temIdMusic){

            idPlaylist = getPlaylists("where nome_playlist = ?",new String[]{nomePlaylist}, false).get(0).idMusica;

        }

        AlertUtil.log("idPlaylit", idPlaylist+"");

        db.execSQL("delete from music where _id_playlist = ? and title = ? and artista = ?;", new String[]{idPlaylist, card.getTitulo(), card.getSubTitulo()});

    }

    /**
     * Adds a favourite artist unless a row with the same id and name exists, and returns whether
     * it added one. tipo comes back in getArtistaFavorito through linkArtista.
     */
    public boolean insertArtistaFavorito(CardWithVersoes card, int tipo){

        boolean salvo = false;

        // idArtista is concatenated into the query as a quoted literal, while the name is bound as
        // an argument.
        String sql = "select * from tb_f_artista where _id_do_artista = '"+card.idArtista+"' and nome = ?;";

        if (!search(sql,new String[]{card.getTitulo()})){

            ContentValues values = new ContentValues();

            values.put("nome", card.getTitulo());
            values.put("image", card.getFoto());
            values.put("tipo", tipo);

            values.put("_id_do_artista", card.idArtista);

            db.insert("tb_f_artista", null, values);

            salvo = true;

            AlertUtil.log("salvou", "salvo");

        }

        else
        {
            AlertUtil.log("salvou", "nao");

        }

        return salvo;

    }

    /**
     * card.lancado carries the playlist's id here. String.valueOf turns it into a bindable string,
     * and a null value becomes the text "null".
     */
    public boolean insertPLaylistFavorito(CardWithVersoes card){

        boolean salvo = false;

        String sql = "select * from tb_f_playlist where _id_da_playlist = ? and nome = ?;";

        if (!search(sql,new String[]{String.valueOf(card.lancado), card.getTitulo()})){

            ContentValues values = new ContentValues();

            values.put("nome", card.getTitulo());
            values.put("artista", card.getSubTitulo());
            values.put("image", card.getFoto());

            values.put("_id_da_playlist", card.lancado);

            db.insert("tb_f_playlist", null, values);

            salvo = true;

            AlertUtil.log("salvou", "salvo");

        }

        else
        {
            AlertUtil.log("salvou", "nao");

        }

        return salvo;

    }

    /**
     * Same flow as insertArtistaFavorito, keyed on the album id and title, also storing the
     * artist.
     */
    public boolean insertAlbumFavorito(CardWithVersoes card, int tipo){

        boolean salvo = false;

        String sql = "select * from tb_f_album where _id_do_album = '"+card.idAlbum+"' and nome = ?;";

        if (!search(sql,new String[]{card.getTitulo()})){

            ContentValues values = new ContentValues();

            values.put("nome", card.getTitulo());
            values.put("artista", card.getSubTitulo());
            values.put("image", card.getFoto());
            values.put("tipo", tipo);

            values.put("_id_do_album", card.idAlbum);

            db.insert("tb_f_album", null, values);

            salvo = true;

            AlertUtil.log("salvou", "salvo");

        }

        else
        {
            AlertUtil.log("salvou", "nao");

        }

        return salvo;

    }

    /**
     * Rebuilds favourite-album cards: tipo goes into linkArtista and the album id is read back as
     * an int.
     */
    public List<CardWithVersoes> getAlbumFavorito(String clausula, String[] args){

        // clausula is appended straight after the table name, so callers pass an optional "where
        // ..." whose ? placeholders match args. An empty clausula returns every row.
        Cursor cursor = db.rawQuery("select * from tb_f_album "+clausula+";", args);

        AlertUtil.log("sizeBd", cursor.getCount()+"");

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setLinkArtista(cursor.getString(cursor.getColumnIndex("tipo")));
                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("nome"))));
                card.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                card.idAlbum = cursor.getInt(cursor.getColumnIndex("_id_do_album"));

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;

    }

    /**
     * Same clausula contract as getAlbumFavorito; the playlist id comes back in lancado and the
     * small photo mirrors the main one.
     */
    public List<CardWithVersoes> getPlaylistFavorito(String clausula, String[] args){

        //FAZ A BUSCA PELA PLAYLIST

        Cursor cursor = db.rawQuery("select * from tb_f_playlist "+clausula+";", args);

        AlertUtil.log("sizeBd", cursor.getCount()+"");

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("nome"))));
                card.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                card.setFotoSmall(card.getFoto());

                card.lancado = cursor.getString(cursor.getColumnIndex("_id_da_playlist"));

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;

    }

    /**
     * Same clausula contract as getAlbumFavorito; tipo goes back into linkArtista and the artist
     * id into idArtista.
     */
    public List<CardWithVersoes> getArtistaFavorito(String clausula, String[] args){

        Cursor cursor = db.rawQuery("select * from tb_f_artista "+clausula+";", args);

        AlertUtil.log("sizeBd", cursor.getCount()+"");

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setLinkArtista(cursor.getString(cursor.getColumnIndex("tipo")));
                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("nome"))));
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));

                card.idArtista = cursor.getInt(cursor.getColumnIndex("_id_do_artista"));

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;

    }

    /**
     * Adds a song to the named playlist unless that playlist already holds the same title and
     * artist, and returns true only when a row was inserted. An IndexOutOfBoundsException from an
     * empty lookup is caught, reported to Crashlytics with the playlist name, and gives false.
     */
    public boolean insertMusic(CardWithVersoes card, String nomePlaylist){

        boolean salvo = false;

        try {

            String sql = "select * from music,playlist where music._id_playlist = playlist._id_playlist and nome_playlist = ? and title = ? and artista = ?;";

            if (search(sql, new String[]{nomePlaylist, card.getTitulo(), card.getSubTitulo()})) {

                AlertUtil.log("salvou", "nao");

            } else {

                ContentValues values = new ContentValues();

                values.put("title", card.getTitulo());
                values.put("artista", card.getSubTitulo());
                values.put("image", card.getFoto());

                if (card.getLinkArtista() != null){

                    values.put("path", card.getLinkArtista().replace(Constants.VIDEO_YOUTUBE,""));

                }
                else
                {
                    values.put("path", card.getLink());
                }

                // The playlist row supplies the foreign key the song row needs.
                List<CardWithVersoes> listCard = getPlaylists("where nome_playlist = ?", new String[]{nomePlaylist}, false);

                if (listCard.size() == 0)
                {
                    // When the name has no playlist, the favourites playlist is created from the
                    // string resource and the lookup runs again by nomePlaylist. The retry finds a
                    // row only when nomePlaylist is that same name; otherwise get(0) throws and
                    // false is returned.
                    insert(context.getString(R.string.favorites));

                    listCard = getPlaylists("where nome_playlist = ?", new String[]{nomePlaylist}, false);

                }

                CardWithVersoes cardPlaylist = listCard.get(0);

                // idMusica holds the playlist's _id_playlist, which links the song row to its
                // playlist.
                values.put("_id_playlist", cardPlaylist.idMusica);

                db.insert("music", null, values);

                salvo = true;

                AlertUtil.log("salvou", "salvo " + cardPlaylist.idMusica);

            }

        } catch (IndexOutOfBoundsException e) {

            e.printStackTrace();

            Crashlytics.logException(new Exception(e.getMessage() + " " + nomePlaylist));

        }

        return salvo;

    }

    /**
     * Lists playlists matching clausula and args, each card carrying the name and, in idMusica,
     * the playlist id. With aplicarMusics true each card also gets its songs through
     * getMusicFromPlaylist.
     */
    public List<CardWithVersoes> getPlaylists(String clausula, String[] args, boolean aplicarMusics) {

        //FAZ A BUSCA PELA PLAYLIST

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        Cursor cursor = db.rawQuery("select * from playlist "+clausula+";", args);

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("nome_playlist"))));
                card.idMusica = cursor.getString(cursor.getColumnIndex("_id_playlist"));

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        // Runs after the playlist cursor is closed and issues one extra query per playlist.
        if (aplicarMusics){

            for (int i = 0; i < listMusicsCard.size(); i++){

                getMusicFromPlaylist(listMusicsCard.get(i));

            }

        }

        return listMusicsCard;
    }

    /**
     * Lists recommendations newest first by _id_music. clausula comes after the order by and no
     * arguments are bound, so it can only be something such as a literal limit.
     */
    public List<CardWithVersoes> getRecomendado(String clausula){

        String sql = "select * from recomendado order by _id_music desc "+clausula+";";


        Cursor cursor = db.rawQuery(sql, null);

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("title"))));
                card.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                card.setLinkArtista(getURlYout(cursor.getString(cursor.getColumnIndex("path"))));
                card.setLink(card.getLinkArtista());
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                card.setFotoSmall(card.getFoto());

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;
    }

    /**
     * Returns a default Configuracao when no settings row exists; configuracoesPadroes writes the
     * row these columns come from.
     */
    public Configuracao getConfiguracoes(){

        Cursor cursor = db.rawQuery("select * from configuracoes;", null);

        Configuracao configuracao = new Configuracao();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                configuracao.qtdDownload = cursor.getInt(cursor.getColumnIndex("qtd_download"));
                configuracao.qualidadeMusic = cursor.getInt(cursor.getColumnIndex("qualidade_music"));
                configuracao.qualidadeStream = cursor.getInt(cursor.getColumnIndex("qualidade_stream"));
                configuracao.menorTime = cursor.getInt(cursor.getColumnIndex("menor_time"));
                configuracao.path_download = cursor.getString(cursor.getColumnIndex("path_down"));

                if (cursor.getInt(cursor.getColumnIndex("carregar_letra")) == 1){

                    configuracao.carregarLetra = true;
                }
                else
                {
                    configuracao.carregarLetra = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("modo_d_m")) == 1){

                    configuracao.modoDadosMoveis = true;
                }
                else
                {
                    configuracao.modoDadosMoveis = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("permitir_no")) == 1){

                    configuracao.permitirNotificacao = true;
                }
                else
                {
                    configuracao.permitirNotificacao = false;
                }

                configuracao.theme = cursor.getShort(cursor.getColumnIndex("theme"));

            } while (cursor.moveToNext());

        }

        cursor.close();

        return configuracao;
    }

    /**
     * clausula carries any where, order or limit as literal SQL with no bound arguments; with an
     * empty clausula, every history row comes back in SQLite's own order.
     */
    public List<CardWithVersoes> getHistorico(String clausula){

        String sql = "select * from historico "+clausula+";";
        
        Cursor cursor = db.rawQuery(sql, null);

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("title"))));
                card.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                card.setLinkArtista(getURlYout(cursor.getString(cursor.getColumnIndex("path"))));
                card.setLink(card.getLinkArtista());
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                card.setFotoSmall(card.getFoto());

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;
    }

    /**
     * With aplicarDatas, only rows whose data falls from two days ago up to today are returned.
     * clausulas is appended after that where clause or after the bare table name, so it must read
     * correctly in whichever form the caller picks.
     */
    public List<CardWithVersoes> getCache(String tabela, boolean aplicarDatas, String clausulas){

        String sql = "select * from "+tabela+" "+clausulas+";";

        String data1 = "";

        String data2 = "";

        Date date = new Date();

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        data1 = dataCache(calendar);

        // Width of the cache window in days, counted back from today.
        int menosDias = 2;

        // Worked example of the date strings: Calendar.MONTH is zero-based and month and day are
        // zero-padded, so 1 March 2024 gives data1 "20240201" and data2, two days before,
        // "20240128". Both are spliced into the SQL below as bare numbers, and the filter only
        // compares against the "data" strings written by insertCache, which use the same format.
        calendar.add(Calendar.DAY_OF_MONTH, -menosDias);
        data2 = dataCache(calendar);

        if (aplicarDatas){

            sql = "select * from "+tabela+" where data <= " + data1 + " and data >= " + data2 + " " + clausulas + ";";

        }

        Cursor cursor = db.rawQuery(sql, null);

        List<CardWithVersoes> listMusicsCard = new ArrayList<CardWithVersoes>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                CardWithVersoes card = new CardWithVersoes();

                card.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("title"))));
                card.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                card.setLinkArtista(getURlYout(cursor.getString(cursor.getColumnIndex("path"))));
                card.setLink(card.getLinkArtista());
                card.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                card.setFotoSmall(card.getFoto());

                listMusicsCard.add(card);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return listMusicsCard;

    }

    /**
     * Loads the songs of the playlist whose id is in card.idMusica, sorted by title, and stores
     * them as the card's versions. The new list replaces any earlier one and is empty when the
     * playlist has no songs. The same card is returned.
     */
    public CardWithVersoes getMusicFromPlaylist(CardWithVersoes card) {
        
        //FAZ A BUSCA PELA PLAYLIST

        String sql = "select * from music where _id_playlist == ? order by title;";
        
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(card.idMusica)});

        AlertUtil.log("sizeBd", cursor.getCount()+" "+card.idMusica);

        List<Card> listMusicsCard = new ArrayList<Card>();

        if (cursor.getCount() > 0){

            cursor.moveToFirst();
            do {

                Card cardVersao = new Card();

                cardVersao.setTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("title"))));
                cardVersao.setSubTitulo(Control.colocarAspas(cursor.getString(cursor.getColumnIndex("artista"))));
                cardVersao.setLinkArtista(getURlYout(cursor.getString(cursor.getColumnIndex("path"))));
                cardVersao.setLink(cardVersao.getLinkArtista());
                cardVersao.setFoto(cursor.getString(cursor.getColumnIndex("image")));
                cardVersao.setFotoSmall(cardVersao.getFoto());
                // Each song's idMusica is also the playlist id, which deleteItemPlayliste relies
                // on when temIdMusic is true.
                cardVersao.setIdMusica(cursor.getString(cursor.getColumnIndex("_id_playlist")));

                listMusicsCard.add(cardVersao);

                AlertUtil.log("sizeBd", cardVersao.getTitulo() + " " + cardVersao.idMusica);

            } while (cursor.moveToNext());

        }

        cursor.close();

        card.setVersoes(listMusicsCard);

        return card;
    }

    /**
     * An empty or null whereClause removes every row of the table.
     */
    public void delete(String tabela, String whereClause, String[] whereArgs){

        db.delete(tabela, whereClause, whereArgs);

    }

    /**
     * Returns true when the query yields at least one row; most writers above call it first so the
     * same key is not inserted twice.
     */
    public boolean search(String select, String[] args){

        Cursor cursor = db.rawQuery(select, args);

        AlertUtil.log("dbSize", cursor.getCount()+"");

        boolean achou = false;

        if (cursor.getCount() > 0){

            achou = true;

            cursor.close();

        }

        cursor.close();

        return achou;

    }

    /**
     * where is raw SQL with no bound arguments, so any values in it must already be literal.
     */
    public void update(String tabela, ContentValues values, String where){

        db.update(tabela, values, where, null);

    }

    /**
     * Closes the shared handle; later calls on this DAO cannot use it, and a handle passed to the
     * first constructor is closed as well.
     */
    public void close(){

        db.close();

    }


    /**
     * Gives a stored YouTube video id back as its watch-page link; stream links, files on the device
     * and null stay as they are.
     */
    public String getURlYout(String url){

        // A bare id such as "abc123" becomes Constants.VIDEO_YOUTUBE + "abc123"; any value
        // containing "/" and the empty string are returned unchanged.
        return url == null || url.isEmpty() || url.contains("/") ? url : Constants.VIDEO_YOUTUBE + url;

    }



}
