/*
 * Folder browser that shows one listing fragment per directory in a child fragment manager,
 * pushing each opened directory on the child back stack under its path. openDirListener is the
 * single way a directory gets opened: it is handed to each listing, used for the first listing,
 * and reused after a new folder is made. The back icon pops that stack and reads the path of the
 * entry below, while homePath tracks the directory in view for saving, folder creation and the
 * select button.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FtFIle extends Fragment {

    /**
     * Receives homePath when the select button is pressed; the host sets it through
     * setFilePathListener.
     */
    private AsyncResponse filePathListener;
    private Bundle arguments;
    private FragmentManager maneger;
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Directory currently shown, or null for the first listing opened without a path; saved under
     * "path".
     */
    String homePath;
    private ImageView ivBack, ivAddDir;
    private TextView txtPathSelec;
    /**
     * Passed to each listing and decides whether the select button shows.
     */
    private boolean selecionarPath = false;
    private Button btnSelecionar;
    LinearLayout llItem;
    NestedScrollView nsNoData;
    public AsyncResponse openDirListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files, container, false);
        instance(view);

        // Restores the directory that was in view before recreation.
        if (savedInstanceState != null) {
            homePath = savedInstanceState.getString("path");
        }

        if (selecionarPath) {
            btnSelecionar.setVisibility(View.VISIBLE);
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStack is asynchronous, so the count still includes the popped entry and
                // index count-2 is the entry that ends up on top. With stack "/a", "/a/b",
                // "/a/b/c" (count 3) this reads "/a/b"; with one entry the index is -1, the lookup
                // throws and the path stays "/".
                maneger.popBackStack();
                String path = "/";
                try {
                    path = maneger.getBackStackEntryAt(maneger.getBackStackEntryCount() - 2).getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                txtPathSelec.setText(path);
                homePath = path;
                // A count of 1 here means the pop leaves only the first, unstacked listing, so
                // there is nothing more to go back to.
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
            public void onClick(View view) {
                filePathListener.processFinish(homePath);
            }
        });

        arguments = getArguments();
        maneger = getChildFragmentManager();

        // Replaces the listing in rootFile with a new one for output. Only non-null paths go on
        // the back stack, named by the path that the back icon reads; the first listing with a
        // null path is not stacked, so popping every entry returns to it.
        openDirListener = new AsyncResponse() {
            @Override
            public void processFinish(String output) {
                homePath = output;
                AlertUtil.log("openDirListener", output + "");
                FragmentTransaction fragmentTransaction = maneger.beginTransaction();
                ListeFiles listeFiles = new ListeFiles();
                listeFiles.setOpenDirListener(openDirListener);
                listeFiles.setSelecionarPath(selecionarPath);
                listeFiles.setPath(output);
                fragmentTransaction.replace(R.id.rootFile, listeFiles);

                if (output != null) {
                    ivBack.setVisibility(View.VISIBLE);
                    txtPathSelec.setText(output);
                    fragmentTransaction.addToBackStack("" + output);
                }
                fragmentTransaction.commit();

            }
        };
        // The first listing uses the saved path, or null when there is none. A restored back stack
        // already ends with the saved path, so that entry goes before the path is opened again.
        if (savedInstanceState != null && homePath != null) {
            maneger.popBackStack();
        }
        openDirListener.processFinish(homePath);

        return view;
    }

    public void instance(View view) {
        txtPathSelec = (TextView) view.findViewById(R.id.txtPathSelec);
        llItem = (LinearLayout) view.findViewById(R.id.llItem);
        nsNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        btnSelecionar = (Button) view.findViewById(R.id.btnSelecionar);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivAddDir = (ImageView) view.findViewById(R.id.ivAddDir);
    }

    public void setFilePathListener(AsyncResponse filePathListener) {
        this.filePathListener = filePathListener;
    }

    /**
     * Stores the directory in view so onCreateView can reopen it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", homePath);
    }

    /**
     * Asks for a folder name in a dialog and creates that folder under the current directory.
     */
    public void getNameDir() {
        android.support.v7.app.AlertDialog.Builder builder;
        // theme 1 is the dark theme
        if (StaticValues.getInstance().getConfiguracao(getContext()).theme == 1) {
            builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.AppDialogDark);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        }

        View view = getLayoutInflater().inflate(R.layout.name_playlist, null);
        builder.setView(view);
        final EditText edtDiretorio = (EditText) view.findViewById(R.id.edtPergunta);
        final TextInputLayout editTextInputLayout = (TextInputLayout) view.findViewById(R.id.iptPergunta);
        editTextInputLayout.setHint(getString(R.string.nome_diretorio));
        Button btnPronto = (Button) view.findViewById(R.id.btnPronto);
        Button btnCancelar = (Button) view.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.dismissWithCheck(dialog, getActivity());

            }
        });
        btnPronto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is made only when Control.check returns true for the typed name;
                // otherwise the dialog stays open.
                if (Control.check(editTextInputLayout, edtDiretorio, 1, getString(R.string.digite_algo))) {
                    AlertUtil.dismissWithCheck(dialog, getActivity());
                    // The new folder is created under the directory currently shown, or under the
                    // device's storage from the first listing.
                    File file = new File((homePath != null ? homePath : Environment.getExternalStorageDirectory().getPath()) + "/" + edtDiretorio.getText().toString());

                    // mkdirs also creates missing parent folders; an existing folder is left as it
                    // is and the listing is simply reopened.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Popping the current entry and opening homePath again gives a fresh listing
                    // of the same directory with the stack depth unchanged. At the first listing
                    // nothing is stacked, so the pop has no effect and the null path is listed
                    // again without a new entry.
                    maneger.popBackStack();
                    openDirListener.processFinish(homePath);
                }
            }
        });
        dialog = builder.create();
        AlertUtil.showAlert(dialog, getContext());

    }
}
