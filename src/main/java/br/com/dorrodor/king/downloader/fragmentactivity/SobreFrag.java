/*
 * Builds a screen showing the installed version name, an ad container and a button that runs an
 * update check through Control.verificarPorAtualizacao. onAttach must run before onCreateView,
 * which casts the stored activity to Main, reads its colorPrimary and writes its shared
 * llAdmobFrag and toggle fields. An integer "version_enable" in the app preferences is compared
 * with the installed versionCode to choose whether the error notice is shown and which label the
 * button carries. onDestroyView detaches Main's ad view from the container and unbinds drawables
 * before dropping the view.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;

public class SobreFrag extends Fragment {

    /**
     * Set in onAttach; every cast to Main below needs the host to be a Main.
     */
    private FragmentActivity activity;
    View view;

    private LinearLayout llAdmob;

    public Button btnAtualizar;
    public Toolbar toolbar;
    private TextView txtErro;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_sobre, container, false);

        // A click listener makes the root clickable, so touches are consumed here instead of
        // reaching views underneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        txtErro = (TextView) view.findViewById(R.id.txtErroUpdate);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        llAdmob = (LinearLayout) view.findViewById(R.id.llAdmob);
        ((Main) activity).llAdmobFrag = llAdmob;

        toolbar.setTitle(getString(R.string.sobre));
        ((AppCompatActivity)activity).setSupportActionBar(toolbar);

        btnAtualizar = (Button) view.findViewById(R.id.btnAtualizar);

        // A fresh toggle is stored in Main, added as a drawer listener and synced, so the drawer
        // icon is tied to this fragment's toolbar.
        DrawerLayout drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawerLayout);
        ((Main)activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(
                activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close
        );
        drawerLayout.addDrawerListener(((Main)activity).toggle);
        ((Main)activity).toggle.syncState();


        btnAtualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() resolves the host at click time rather than using the field stored
                // at attach.
                Control.verificarPorAtualizacao((Main)getActivity(), true);
            }
        });

        btnAtualizar.setBackgroundColor(((Main) activity).colorPrimary);


        TextView txtVersao = (TextView)view.findViewById(R.id.txtVersao);

        try{

            // Appends the versionName to the label text from the layout; a label "Version" and
            // versionName "2.1" give "Version 2.1".
            txtVersao.setText(txtVersao.getText()+" "+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so on failure only the label keeps its
            // layout text.
            e.printStackTrace();
        }
        
        Control.addAdmob(activity, llAdmob);

        /**
         * O usuario vai ser notificado caso a versao dele for mais antiga que a versao habilitada
         */
        try
        {
            int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            SharedPreferences sh = activity.getSharedPreferences(Constants.APP_PREFERENCE, android.content.Context.MODE_PRIVATE);
            // -1 is returned when the key was never saved, so any installed versionCode of 0 or
            // more takes the else branch; a stored 12 against an installed 10 shows the notice and
            // the atualizar label.
            int versionEnable = sh.getInt("version_enable", -1);

            if(versionEnable > version)
            {
                txtErro.setVisibility(View.VISIBLE);
                btnAtualizar.setText(getString(R.string.atualizar));
            }
            else
            {
                txtErro.setVisibility(View.GONE);
                btnAtualizar.setText(getString(R.string.procurar_atualizacao));
            }
        }catch (Exception e)
        {
            // Any failure leaves the notice visibility and the button text as the layout defined
            // them.
            e.printStackTrace();
        }

        txtErro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is handed to whichever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/uc?id=FILE_ID&export=download"));
                startActivity(intent);
            }
        });

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            if(context!=null){
                activity=(FragmentActivity)context;
            }
        }
    }

    @Override
    public void onDestroyView() {

        try {
            // The ad view belongs to Main, so it is detached from this container before the rest
            // is cleared; exceptions are swallowed so teardown always continues.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();

        } catch (Exception e) {

        }
        // Drawables are unbound before the view reference is dropped.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
