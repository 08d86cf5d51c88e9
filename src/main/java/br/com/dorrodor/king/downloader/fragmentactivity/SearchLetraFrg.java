/*
 * Shows a list of lyric candidates passed in the fragment arguments and lets the user pick one for
 * a song already in the player's list. onCreateView reads the arguments, binds the views in
 * instance, then fills the list through setListView, which builds one row per card with
 * createView. Tapping a row copies that card's idMusica onto the song at positionLetra in
 * StaticValues.getInstance().musics and deletes that song's cached row in table_letra. It then
 * asks the Main host to reload the lyrics, expand its bottom sheet and pop this fragment's
 * back-stack entry. The host activity must be Main, both for the spinner colour and for the click
 * actions.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.util.List;

public class SearchLetraFrg extends Fragment {

    View view;
    private LinearLayout llItems;
    private Activity activity;
    private NestedScrollView nsvPesquisa;
    private NestedScrollView llNoData;
    private FrameLayout frameLayout;
    private List<CardWithVersoes> letras;
    private int positionLetra;
    int tipo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_pesquisa, container, false);
        // The instance survives configuration changes, so letras and positionLetra stay set, while
        // the view is inflated again each time.
        setRetainInstance(true);

        Bundle bundle = this.getArguments();
        // Requires an arguments bundle holding "letras"; a missing "positionLetra" reads as 0.
        letras = bundle.getParcelableArrayList("letras");
        positionLetra = bundle.getInt("positionLetra");

        // Swallow clicks so they don't reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });

        activity = getActivity();

        // Must run before setListView, which writes to llItems, frameLayout, llNoData and
        // nsvPesquisa; activity is assigned just above because instance casts it to Main.
        instance(view);
        setListView(letras, tipo, 0);

        return view;
    }

    /**
     * Clears and rebuilds every row, so calling it again replaces the list rather than appending.
     * It always hides the progress frame when cards is non-null, but only switches from the
     * no-data panel to the list when there is at least one card. With an empty list, the no-data
     * panel is left as the layout defines it.
     */
    public void setListView(List<CardWithVersoes> cards, int tipo, int lastCount) {
        if (cards != null) {
            llItems.removeAllViews();
            for (int i = 0; i < cards.size(); i++) {
                final View view = createView(cards.get(i));
                if (view != null) {
                    llItems.addView(view);
                }
            }

            frameLayout.setVisibility(View.GONE);
            if (cards.size() > 0) {
                llNoData.setVisibility(View.GONE);
                nsvPesquisa.setVisibility(View.VISIBLE);
            }
        }
    }

    public View createView(final CardWithVersoes card) {
        final View itemSuggested = activity.getLayoutInflater().inflate(R.layout.item_music_suggested, null);

        TextView txtTitle = (TextView) itemSuggested.findViewById(R.id.txtTitle);
        TextView txtSubTitle = (TextView) itemSuggested.findViewById(R.id.txtSubTitle);
        ImageView ivCard = (ImageView) itemSuggested.findViewById(R.id.ivCard);

        itemSuggested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If the card is not found in letras, index is -1, get throws, and the outer
                    // catch skips every later step.
                    int index = letras.indexOf(card);
                    // positionLetra selects the target song in the shared music list, not a
                    // position inside letras.
                    CardWithVersoes cd = StaticValues.getInstance().musics.get(positionLetra);
                    cd.idMusica = letras.get(index).idMusica;

                    // Drop the cached lyrics so they get loaded again for the chosen match
                    try {
                        // The cache key comes from the target song, not from the chosen card. For
                        // example, title "A" and subtitle "B" give the key "A - B".
                        String search = cd.getTitulo() + " - " + cd.getSubTitulo();
                        AlertUtil.log("letraDelete", search);
                        DAO dao = new DAO(activity);
                        dao.delete("table_letra", "search = ?", new String[]{search});
                        dao.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((Main) activity).player.loadLetra(true);
                    ((Main) activity).bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    ((Main) activity).popupItemBackState(Constants.SEARCHFRAG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Control.setFoto(card.getFotoSmall(), ivCard, this, true);
        txtTitle.setText(card.getTitulo());
        txtSubTitle.setText(card.getSubTitulo());

        return itemSuggested;
    }

    private void instance(View view) {
        nsvPesquisa = (NestedScrollView) view.findViewById(R.id.nsvPesquisa);
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        llItems = (LinearLayout) view.findViewById(R.id.llItems);

        ProgressBar progressBar= (ProgressBar) view.findViewById(R.id.progressBar);
        // Tints the loading spinner with the host's primary colour, which is another reason the
        // host must be Main.
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);
        frameLayout = (FrameLayout) view.findViewById(R.id.flProgressBar);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Stores the host as soon as it is attached, before onCreateView runs.
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Because the instance is retained, clearing the view reference lets the old view
        // hierarchy be released when the view is destroyed.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

}
