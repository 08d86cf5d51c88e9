/*
 * Sends user feedback as an email: the typed comment gets the app version, Android release and API
 * level added, and the checked radio button becomes the subject. The recipient and an added user
 * code depend on the logged-in user held by Main. While the view exists the fragment also makes
 * its toolbar the action bar, gives Main a new drawer toggle and fills an ad container that Main
 * can reach; onDestroyView empties that container.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

public class Enviar extends Fragment {
    private Activity activity;
    private DrawerLayout drawerLayout;
    String versao;
    Button button;
    Toolbar toolbar;
    RadioGroup radioGroup;
    RadioButton radioButtonChecked;
    EditText editText;
    TextInputLayout textInputLayout;
    public LinearLayout llAdmob;
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.enviar, container, false);

        // An empty listener makes the root clickable so taps don't pass through to views
        // underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        activity = getActivity();
        setRetainInstance(true);
        button = (Button) view.findViewById(R.id.btnEntrar);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio);
        editText = (EditText) view.findViewById(R.id.edtComentario);
        textInputLayout = (TextInputLayout) view.findViewById(R.id.textInputLayout);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The ad container is also given to Main through llAdmobFrag.
        llAdmob = (LinearLayout) view.findViewById(R.id.llAdmob);
        ((Main) activity).llAdmobFrag = llAdmob;
        toolbar.setTitle(getString(R.string.enviar));
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);


        // The drawer lives in the activity's layout, not this fragment's; each new view replaces
        // Main.toggle with a fresh toggle tied to this toolbar and syncs its icon.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(
                activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();

        // If the lookup fails versao stays null, and string concatenation then prints "null" in
        // the email body.
        versao = null;
        try {
            versao = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless Control.check accepts the comment field.
                if (Control.check(textInputLayout, editText, 1, getActivity().getString(R.string.digite_seu_comentario))) {

                    radioButtonChecked = (RadioButton) view.findViewById(radioGroup.getCheckedRadioButtonId());

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    /* Fill it with Data */
                    emailIntent.setType("message/rfc822");
                    // The body is the comment, a dashed separator line, then "app :" with the
                    // version, the Android release and the API level, each on its own line.
                    String comentario = editText.getText().toString()+"\n ---------------------------------\n app :" + versao + "\nAndroid: " + Build.VERSION.RELEASE
                            + " \n Api: " + Build.VERSION.SDK_INT;
                    // The default recipient is replaced by the second address when a logged user
                    // has days of zero or less; any logged user's id is added as "Code".
                    String emailAdmin = "support@mail.example";
                    if (((Main) activity).logged != null) {
                        if (((Main) activity).logged.days <= 0) {
                            emailAdmin = "team@mail.example";
                        }
                        comentario += "\n Code: " + ((Main) activity).logged.id;

                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, comentario);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAdmin});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, radioButtonChecked.getText());
                    /* Send it off to the Activity-Chooser */
                    try {
                        // The chooser lets the user pick a mail app; if none is installed a short
                        // toast is shown through AlertUtil.
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        android.widget.Toast toasty = Toast.makeText(getActivity(),
                                "There are no email clients installed.", Toast.LENGTH_SHORT);
                        AlertUtil.showAlert(toasty,activity);

                    }
                }
            }
        });
        // Fills llAdmob through Control.addAdmob; onDestroyView empties the same container.
        Control.addAdmob(activity, llAdmob);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            if (context != null) {
                this.activity = (FragmentActivity) context;
            }

        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Removes Main's adView and then everything else from the container; any exception is
            // ignored so the rest of the teardown still runs.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception e) {
        }

        // The drawables are unbound and view is cleared before the superclass call.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
