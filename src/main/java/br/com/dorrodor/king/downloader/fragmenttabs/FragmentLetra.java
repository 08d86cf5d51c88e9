/*
 * Shows the lyrics held in the parcelled Letra argument. In landscape, when a translation exists,
 * it uses a side-by-side layout with the original and translated text and inserts an ad at the top
 * of the parent. Otherwise it shows one scrolling text: tab 1 shows the translation, and any other
 * tab shows the original plus an ad. In each case the container holding the ad is registered on
 * the host Main. Every search label routes to buscarLetraClick, and onDestroy detaches the ad
 * views again. The host activity must be Main.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Letra;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;

public class FragmentLetra extends Fragment {

    View view;
    
    private Letra letra;
    private int tab;
    private TextView txtLetra, txtSearch;
    private int position;

    LinearLayout llAdmobLetra, llPai;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = null;
        Bundle bundle = getArguments();
        // The arguments must carry "letra"; "tab" and "position" default to 0 when absent.
        tab = bundle.getInt("tab");
        position = bundle.getInt("position");
        letra = bundle.getParcelable("letra");

        int orientation = getContext().getResources().getConfiguration().orientation;
        // Portrait, or landscape without a translation, falls through to the single-text layout.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && letra.temTraducao) {
            view = inflater.inflate(R.layout.original_e_traducao, container, false);
            llPai = (LinearLayout) view.findViewById(R.id.llPai);

            LinearLayout llLetra = (LinearLayout) view.findViewById(R.id.llLetra);
            LinearLayout llLetraTraduzida = (LinearLayout) view.findViewById(R.id.llTraducao);

            // The empty catch means a failed cast or ad creation just leaves the layout without an
            // ad.
            try {
                ((Main) getActivity()).llAdmobLetra = llPai;
                // Index 0 places the ad before both lyric columns.
                llPai.addView(Control.getAdView(getActivity()), 0);
            } catch (Exception e) {
            }

            txtLetra = (TextView) llLetra.findViewById(R.id.txtLetra);
            txtSearch = (TextView) llLetra.findViewById(R.id.txtSearchLetra);

            // Both columns reuse the same inner ids, so each TextView is looked up inside its own
            // column container.
            TextView txtLetraTraduzida = (TextView) llLetraTraduzida.findViewById(R.id.txtLetra);
            TextView txtSearchLetraTraduzida = (TextView) llLetraTraduzida.findViewById(R.id.txtSearchLetra);

            txtLetra.setText(letra.letra);
            txtLetraTraduzida.setText(letra.traducao);

            txtSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buscarLetraClick();
                }
            });
            txtSearchLetraTraduzida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buscarLetraClick();
                }
            });
        } else {
            view = inflater.inflate(R.layout.letra_com_scroll, container, false);
            llAdmobLetra = (LinearLayout) view.findViewById(R.id.llAdmobLetra);

            // A logged-in user with days above zero gets the ad container hidden.
            if (((Main) getActivity()).logged != null) {
                if (((Main) getActivity()).logged.days > 0) {
                    llAdmobLetra.setVisibility(View.GONE);
                }
            }

            txtLetra = (TextView) view.findViewById(R.id.txtLetra);
            txtSearch = (TextView) view.findViewById(R.id.txtSearchLetra);
            txtSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buscarLetraClick();
                }
            });
            NestedScrollView sv = (NestedScrollView) view.findViewById(R.id.svLetra);
            // The tags give the two tabs' scroll views distinct identities for lookups by tag.
            if (tab == 1) {
                sv.setTag("svLetra1");
                // The translation tab adds no ad and does not register its container on Main.
                txtLetra.setText(letra.traducao);
            } else {
                sv.setTag("svLetra0");
                try {
                    // The text is set before the ad work, so a failure in the cast or ad creation
                    // still leaves the lyrics shown.
                    txtLetra.setText(letra.letra);
                    ((Main) getActivity()).llAdmobLetra = llAdmobLetra;
                    llAdmobLetra.addView(Control.getAdView(getActivity()), 0);
                } catch (Exception e) {}
            }
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return view;
    }

    public void buscarLetraClick() {
        // When online, it asks Main to open a search fragment built from this fragment's position.
        // When offline, it shows the disconnected alert instead. The bottom sheet is hidden in
        // both cases.
        if (Control.isOnline(getActivity())) {
            ((Main) getActivity()).itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(true, position), true, false, true);
            ((Main) getActivity()).setBottomSheetHidden();
        } else {
            Control.alert(getActivity(), getString(R.string.desconectado));
            ((Main) getActivity()).setBottomSheetHidden();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Each removal sits in its own try, so one failure, such as a null container in the
            // landscape layout, does not skip the rest. Removing the ad by Main's instance and by
            // its tag frees it from this parent, since an Android view can have only one parent.
            llAdmobLetra.removeView(((Main) getActivity()).adViewPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            llAdmobLetra.removeView(llAdmobLetra.findViewWithTag("adViewPlayer"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((LinearLayout) view.findViewById(R.id.llRootLetra)).removeView(llAdmobLetra);
        } catch (Exception e) {
        }

        try {
            // The landscape layout keeps its ad in llPai, so the same two removals are repeated
            // there.
            llPai.removeView(((Main) getActivity()).adViewPlayer);
            llPai.removeView(llPai.findViewWithTag("adViewPlayer"));
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Releases the parcelled lyrics along with the view so the fragment retains neither after
        // its view is destroyed.
        letra = null;
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
