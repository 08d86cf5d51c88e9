/*
 * Lists the user's saved playlists, other than those titled with the downloaded and favorites
 * strings, as rows inflated by hand into a LinearLayout, and lets the user create, rename, delete
 * or open them. onAttach keeps the host activity, which instance() treats as Main to wire the
 * toolbar to the drawer toggle and to its menu. onCreateView reads the playlists through DAO and
 * passes them to setViews, which adds one row per playlist. Each row's menu renames through the
 * editarPlaylist dialog or deletes through DAO, and tapping a row navigates through
 * Main.itemClicado. onDestroyView detaches the ad view and releases the list and drawables.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFrag extends Fragment {

    /**
     * Source of the rows; it is filled in onCreateView and cleared and nulled in onDestroyView.
     */
    private List<CardWithVersoes> listaPlaylist;
    private Toolbar tbMainMenu;
    /**
     * Set in onAttach; instance() and the menu handlers depend on it being set before onCreateView
     * runs.
     */
    private FragmentActivity activity;
    private LinearLayout llItens;
    private NestedScrollView llNoData;
    View view;
    /**
     * The rename dialog, kept as a field so that button listeners created before builder.create()
     * can dismiss it.
     */
    android.support.v7.app.AlertDialog dialog;
    private LinearLayout llAdmob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_playlists, container, false);
        // Giving the root a click listener makes it clickable, so taps on empty areas are consumed
        // instead of reaching views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        listaPlaylist = new ArrayList<>();

        // Must come before setTitle, because it is what looks up tbMainMenu.
        instance(view);

        tbMainMenu.setTitle(getString(R.string.title_activity_playlists));

        DAO dao = new DAO(getActivity());
        // The where clause is built by concatenating the two localized names, which keeps the
        // built-in playlists out of this list.
        listaPlaylist.addAll(dao.getPlaylists("where nome_playlist != '" + getString(R.string.downloaded) +
                "' and nome_playlist != '" + getString(R.string.favorites) + "'", null, true));

        // Passing -1 as tracks makes every row show its own track count.
        setViews(listaPlaylist, R.color.colorSecond, -1);

        dao.close();

        Control.addAdmob(activity, llAdmob);

        return view;
    }

    /**
     * Binds the views, registers llAdmob with Main as llAdmobFrag, and replaces Main's drawer
     * toggle with one tied to this toolbar; syncState makes the icon match the drawer's current
     * state.
     */
    public void instance(View view){
        llNoData =  (NestedScrollView) view.findViewById(R.id.nsNoData);
        llItens = (LinearLayout) view.findViewById(R.id.llItem);
        llItens.setVisibility(View.VISIBLE);
        llAdmob = (LinearLayout) view.findViewById(R.id.llAdmob);
        ((Main)activity).llAdmobFrag = llAdmob;
        tbMainMenu = (Toolbar)view.findViewById(R.id.toolbar);

        DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main)activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, mDrawerLayout, tbMainMenu, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(((Main)activity).toggle);
        ((Main)activity).toggle.syncState();

        // The toolbar menu either creates a playlist through Control.createPlaylist or opens the
        // search fragment.
        tbMainMenu.inflateMenu(R.menu.menu_playlist);
        tbMainMenu.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch(item.getItemId()) {
                    case R.id.itemAddPlayList:
                        Control.createPlaylist(activity, null);
                        break;
                    case R.id.item_serach:
                        ((Main) activity).itemClicado( -1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);
                        break;
                }

                // Returns true for every item, so each click counts as handled.
                return true;
            }
        });
    }

    /**
     * The host context is kept as a FragmentActivity. instance() casts it to Main, so any other
     * host fails there.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            if (context != null)
                activity = (FragmentActivity) context;
        }
    }

    /**
     * Adds one row per item; the no-data panel is hidden only when there is at least one item.
     * When tracks is not -1, the first row shows that count instead of its own: with tracks 12,
     * row 0 reads "12 tracks" and the others show their getVersoes() sizes.
     */
    public void setViews(List<CardWithVersoes> items, int backGrundInt, int tracks){
        for(int in = 0; in < items.size(); in++){
            if(in == 0){
                llNoData.setVisibility(View.GONE);
            }

            final CardWithVersoes music = items.get(in);
            // Inflated with no parent; it is attached by addView at the end of the loop.
            final View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_music_only_name, null);
            final TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            TextView txtFirstLetter = (TextView) itemView.findViewById(R.id.txtFistLetter);
            TextView txtSubTitle = (TextView) itemView.findViewById(R.id.txtSubTitle);

            if(tracks != -1 && in <= 0){
                txtSubTitle.setText(tracks +" " + getString(R.string.tracks));
            }else{
                txtSubTitle.setText(music.getVersoes().size() + " " + getString(R.string.tracks));
            }

            txtTitle.setText(music.getTitulo());
            // The first letter is taken with charAt(0), so each title must be non-empty.
            txtFirstLetter.setText(("" + music.getTitulo().charAt(0)).toUpperCase());
            txtFirstLetter.setBackgroundResource(backGrundInt);
            // The built-in downloaded and favorites playlists get no edit or delete menu.
            if(!music.getTitulo().equals(getString(R.string.downloaded)) &&
                    !music.getTitulo().equals(getString(R.string.favorites))){

                Toolbar mToolBar = (Toolbar) itemView.findViewById(R.id.tb);
                mToolBar.inflateMenu(R.menu.item_playlist);
                mToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        switch (id){
                            case R.id.itemEditart:
                                editarPlaylist(music, txtTitle);
                                break;
                            case R.id.itemExcluir:
                                //region Excluir

                                DAO dao = new DAO(getActivity());
                                // Deletes the playlist row whose _id_playlist equals this card's
                                // idMusica, then removes its view.
                                dao.delete("playlist","_id_playlist = " + music.idMusica + ";",null);
                                dao.close();
                                llItens.removeView(itemView);

                                // Once the last row is gone, a fresh PlaylistsFrag is shown so
                                // that the empty state appears.
                                if(llItens.getChildCount() == 0){
                                    ((Main)activity).itemClicado(R.id.itemPlaylists, Constants.PLAYLISTS, new PlaylistsFrag(), false, true, false);
                                }
                                break;

                            //endregion

                            default:
                                break;
                        }

                        return true;
                    }
                });
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the link into linkArtista before navigating.
                    music.setLinkArtista(music.getLink());
                    // The downloaded playlist opens the downloads screen, a playlist with tracks
                    // opens its track list, and an empty one only shows a toast.
                    if (music.getTitulo().equals(getString(R.string.downloaded))) {
                        //region Baixadas
                        ((Main) activity).itemClicado(R.id.itemBaixadas, Constants.BAIXADAS, FragControl.getMMusicasFrag(true), false, true, false);
                        //endregion
                    } else if (music.getVersoes().size() > 0) {
                        ((Main) getActivity()).itemClicado(-1, Constants.MUSICAS_PLAYLIST,
                                FragControl.getMusicasPlaylist(null, Control.getCardVersoes(music.getVersoes()), music, 0, true), true, false, false);
                    } else
                        AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.empty_playlist), Toast.LENGTH_LONG), activity);
                }
            });

            llItens.addView(itemView);
        }
    }

    /**
     * Builds and shows a rename dialog prefilled with the current title.
     */
    public void editarPlaylist(final CardWithVersoes cardWithVersoes, final TextView txtTitle){
        final Activity activity = getActivity();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View subView = layoutInflater.inflate(R.layout.name_playlist, null);
        builder.setView(subView);

        final EditText edtPergunta = (EditText) subView.findViewById(R.id.edtPergunta);
        edtPergunta.setText(cardWithVersoes.getTitulo());
        final TextInputLayout iptPergunta = (TextInputLayout) subView.findViewById(R.id.iptPergunta);

        Button btnCancelar = (Button) subView.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.dismissWithCheck(dialog, activity);
            }
        });

        Button btnPronto = (Button) subView.findViewById(R.id.btnPronto);
        btnPronto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DAO dao = new DAO(activity);
                // An empty name shows the digite_o_nome_da error, and a false result from
                // updatePlaylist shows the esta_playlist_ja error; either way the field is
                // re-enabled and refocused.
                if(edtPergunta.getText().toString().length() > 0){
                    if(dao.updatePlaylist(edtPergunta.getText().toString(), cardWithVersoes.idMusica)){
                        // The dialog field is assigned at create below, before any button can be
                        // tapped.
                        dialog.dismiss();
                        txtTitle.setText(edtPergunta.getText().toString());
                        // Updates the model as well as the row, so a later rename starts from the
                        // new name.
                        cardWithVersoes.setTitulo(edtPergunta.getText().toString());
                    }else{
                        iptPergunta.setEnabled(true);
                        iptPergunta.setError(activity.getString(R.string.esta_playlist_ja));
                        edtPergunta.requestFocus();
                    }
                }else{
                    iptPergunta.setEnabled(true);
                    iptPergunta.setError(activity.getString(R.string.digite_o_nome_da));
                    edtPergunta.requestFocus();
                }

                // The DAO is closed on every path through the handler.
                dao.close();
            }
        });

        dialog = builder.create();

        AlertUtil.showAlert(dialog, activity);
    }

    //region onDestroyView
    @Override
    public void onDestroyView() {

        try{
            // Detaches Main's shared adView from llAdmob first, since a view can have only one
            // parent, then clears the rest.
            llAdmob.removeView(((Main)activity).adView);
            llAdmob.removeAllViews();
        }catch(Exception e){

        }

        if(listaPlaylist != null){
            listaPlaylist.clear();
            listaPlaylist = null;
        }

        // Releases drawables under the root before dropping the reference.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
    //endregion
}
