/*
 * Shows a full-screen folder browser whose listing lives in a child ListeFiles fragment, with one
 * back-stack entry per opened folder, named by its path. openDirListener is handed to every
 * ListeFiles. When a folder is opened, the listener stores it in homePath, replaces the listing
 * and pushes the entry. The back arrow pops the top entry and reads the previous entry's name for
 * the path label. When selecionarPath is set, Select hands homePath to filePathListener, while the
 * add button creates a subfolder and reloads the listing. homePath is saved under "path" and read
 * back when the view is rebuilt.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.AsyncResponse;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.File;

public class FtFIleAlert extends DialogFragment {

    /**
     * Callback given to each ListeFiles; it is built in onCreateView, so it stays null until the
     * view exists.
     */
    public AsyncResponse openDirListener;
    private Button btnSelecionar;
    private ImageView ivBack;
    private Button btnCancelar;
    NestedScrollView nsNoData;
    LinearLayout llItem;
    /**
     * Folder last opened through openDirListener; it is null for the first listing, which is never
     * pushed on the back stack.
     */
    String homePath;

    /**
     * Child fragment manager that holds the listing container and its back stack, one entry per
     * opened folder.
     */
    private FragmentManager maneger;

    private TextView txtPathSelec;
    private ImageView ivAddDir;
    /**
     * Read in onCreateView and copied to each ListeFiles, so setSelecionarPath must be called
     * before the view is built.
     */
    private boolean selecionarPath = false;
    private AsyncResponse filePathListener;
    /**
     * Kept in a field so both buttons of the new-folder dialog can dismiss it.
     */
    private android.support.v7.app.AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // The title feature has to be requested before the dialog's content is set, which is why
        // this comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.files, container, false);
        instance(view);

        if (bundle != null) {
            homePath = bundle.getString("path");
        }

        // The buttons are only ever made visible here; when not selecting, they keep the
        // visibility the layout gives them.
        if (selecionarPath) {
            btnSelecionar.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.VISIBLE);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // popBackStack only queues the pop, so the count read below still includes the
                // entry being removed, and count - 2 is the entry that ends up on top. Example:
                // with entries /a and /a/b the count is 2, so index 0 gives /a.
                maneger.popBackStack();

                String path = "/";

                try {
                    path = maneger.getBackStackEntryAt(maneger.getBackStackEntryCount() - 2).getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                txtPathSelec.setText(path);

                // This is still the count from before the pop, so 1 means the stack is now empty
                // and the unpushed first listing is back.
                if (maneger.getBackStackEntryCount() == 1) {
                    ivBack.setVisibility(View.GONE);
                }

            }
        });

        ivAddDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getNameDir();

            }
        });

        btnSelecionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the folder last opened and leaves the dialog open; filePathListener must
                // have been set by then.
                filePathListener.processFinish(homePath);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Assigned before the first listing below; the click handlers above read it only when they
        // fire.
        maneger = getChildFragmentManager();

        openDirListener = new AsyncResponse() {
            @Override
            public void processFinish(String homePath) {

                // The parameter shadows the field, so the outer field is written explicitly;
                // Select, the new-folder action and onSaveInstanceState all read it.
                FtFIleAlert.this.homePath = homePath;

                AlertUtil.log("openDirListener", homePath + "");

                FragmentTransaction transaction = maneger.beginTransaction();
                ListeFiles files = new ListeFiles();
                // Each child gets this same listener, so opening a folder inside it calls back
                // here and stacks another listing.
                files.setOpenDirListener(openDirListener);
                files.setSelecionarPath(selecionarPath);
                files.setPath(homePath);
                // Replace rather than add, so the container holds only the current folder's
                // listing.
                transaction.replace(R.id.rootFile, files);

                // A null path is the first listing: it gets no back-stack entry, and the back
                // arrow and label are left as they are.
                if (homePath != null) {
                    ivBack.setVisibility(View.VISIBLE);
                    txtPathSelec.setText(homePath);
                    // The entry's name is the path itself, which the back arrow reads to restore
                    // the label.
                    transaction.addToBackStack(homePath + "");
                }

                transaction.commit();
            }

        };

        // Shows the starting folder at once when the view is built. A restored back stack already
        // ends with the saved folder, so that entry goes before the folder is opened again.
        if (bundle != null && homePath != null) {
            maneger.popBackStack();
        }
        openDirListener.processFinish(homePath);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Fills the screen and makes the window background transparent, so only the inflated
            // layout draws.
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void instance(View view) {
        txtPathSelec = (TextView) view.findViewById(R.id.txtPathSelec);
        llItem = (LinearLayout) view.findViewById(R.id.llItem);
        nsNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        btnSelecionar = (Button) view.findViewById(R.id.btnSelecionar);
        btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivAddDir = (ImageView) view.findViewById(R.id.ivAddDir);
    }

    /**
     * Receives the path chosen with Select.
     */
    public void setFilePathListener(AsyncResponse filePathListener) {
        this.filePathListener = filePathListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key onCreateView reads; a null homePath is saved as null, so the first listing
        // comes back.
        outState.putString("path", homePath);
    }

    public void getNameDir() {

        android.support.v7.app.AlertDialog.Builder builder;

        // A theme value of 1 picks the dark dialog style; any other value uses the default
        // builder.
        if (StaticValues.getInstance().getConfiguracao(getContext()).theme == 1) {
            builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.AppDialogDark);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        }

        View view = getLayoutInflater().inflate(R.layout.name_playlist, null);

        builder.setView(view);
        final EditText editText = (EditText) view.findViewById(R.id.edtPergunta);
        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.iptPergunta);
        textInputLayout.setHint("Email");

        final Button button = (Button) view.findViewById(R.id.btnPronto);
        Button btCancel = (Button) view.findViewById(R.id.btnCancelar);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.dismissWithCheck(dialog, getActivity());
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is created or reloaded unless Control.check accepts the field.
                if (Control.check(textInputLayout, editText, 1, getString(R.string.digite_algo))) {

                    AlertUtil.dismissWithCheck(dialog, getActivity());

                    // The name is joined to homePath as given, or to the device's storage from the
                    // first listing; mkdirs also creates any missing parents, and an existing
                    // folder is left alone.
                    File dir = new File((homePath != null ? homePath : Environment.getExternalStorageDirectory().getPath()) + "/" + editText.getText().toString());

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Drops the current folder's entry and reopens the same path, so the listing
                    // is rebuilt with the new folder and the path appears only once on the stack.
                    maneger.popBackStack();
                    openDirListener.processFinish(homePath);
                }

            }
        });

        // Created before it is shown; both button handlers read the field only when clicked, after
        // this assignment.
        dialog = builder.create();
        AlertUtil.showAlert(dialog, getContext());

    }

    public void setSelecionarPath(boolean selecionarPath) {
        this.selecionarPath = selecionarPath;
    }
}
