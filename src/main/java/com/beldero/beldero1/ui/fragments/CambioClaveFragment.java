/*
 * Lets a user set a new password. The fragment inflates a two-field form and validates it when the
 * action-bar registro item is tapped. It then runs CambioClaveAsyncTask with the old password
 * given to newInstance and the new one stored by validarCampos. The task shows a progress dialog
 * and calls the suite's changePassword off the main thread. On success it swaps the host
 * PlantillaActivity to the terms-of-use or main fragment; on failure it shows the returned message
 * in a dialog. The home button returns to the patient login fragment.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;

public class CambioClaveFragment extends Fragment {

    EditText editTextPasswordNuevo;
    EditText editTextConfirmacionPassword;
    View fragmentview;
    /**
     * Old password supplied through newInstance; it stays null if newInstance is never called, and
     * it is passed to the task unchanged.
     */
    String passwdViejo;
    /**
     * Filled only by validarCampos when every check passes, so it holds the last accepted value.
     */
    String passwdNuevo;

    /**
     * Stores the old password on this same instance and returns it, so callers chain it after the
     * constructor before adding the fragment.
     */
    public CambioClaveFragment newInstance(String passwordViejo) {
        this.passwdViejo = passwordViejo;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentview = inflater.inflate(R.layout.cambiodeclave, null);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // InitControls looks views up in fragmentview, so it must run after the inflate above.
        InitControls();
        LogManager.Logger.sendLogScreen("CambioClave");
        return fragmentview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menuactionregistro, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean respuesta;

        // The keyboard is hidden for every menu item, before the switch. This uses the
        // confirmation field, so the view must already be created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextConfirmacionPassword.getWindowToken(), 0);

        switch (item.getItemId()) {
            case android.R.id.home:
                ((PlantillaActivity) getActivity()).replaceFragment(new LoginPacienteFragment());
                respuesta = true;
                break;

            case R.id.action_registro:
                if (validarCampos()) {
                    // The task is created only after validation has just stored passwdNuevo. Its
                    // constructor also needs fragmentview for the progress dialog.
                    new CambioClaveAsyncTask().execute(passwdViejo, passwdNuevo);

                }
                // The item counts as handled even when validation fails; the errors are already
                // shown on the fields.
                respuesta = true;
                break;

            default:
                respuesta = super.onOptionsItemSelected(item);
                break;
        }
        return respuesta;
    }

    void InitControls() {
        Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        ((PlantillaActivity) getActivity()).setActionBar("Establecer contraseña", true);

        editTextPasswordNuevo = (EditText) fragmentview.findViewById(R.id.editTextPasswdNuevo);
        editTextConfirmacionPassword = (EditText) fragmentview.findViewById(R.id.editTextConfirmarPasswd);

        editTextPasswordNuevo.setTypeface(mFont);
        editTextConfirmacionPassword.setTypeface(mFont);
    }

    /**
     * Runs every check rather than stopping at the first, so several fields can show errors at
     * once, and the last failing check takes the focus. For example, "abc" in both fields passes
     * the match check but fails the 6-character minimum. "abcdef" with an empty confirmation fails
     * the match check. Two empty fields skip the first two checks and trip only the
     * required-fields check. A value of 6 to 20 characters, equal in both fields, is stored in
     * passwdNuevo and true is returned.
     */
    boolean validarCampos() {
        boolean error;
        boolean valido;

        error = false;
        valido = true;

        // Two empty fields are equal, so they fall through to the required-fields check below.
        if (!editTextPasswordNuevo.getText().toString().contentEquals(editTextConfirmacionPassword.getText().toString())
                || (editTextPasswordNuevo.getText().length() > 0 && editTextConfirmacionPassword.getText().length() == 0)) {
            editTextConfirmacionPassword.requestFocus();
            editTextConfirmacionPassword.setError(getText(R.string.clavesnocoinciden));
            error = true;
        }

        if (editTextPasswordNuevo.getText().length() > 0 && editTextPasswordNuevo.getText().length() < 6) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.contraseñacorta));
            error = true;
        }

        // Lengths 1 to 5 are caught above, so a non-empty value passes only between 6 and 20
        // characters.
        if (editTextPasswordNuevo.getText().length() > 20) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.contraseñalarga));
            error = true;
        }

        if (editTextPasswordNuevo.getText().length() == 0 && editTextConfirmacionPassword.getText().length() == 0) {
            editTextPasswordNuevo.requestFocus();
            editTextPasswordNuevo.setError(getText(R.string.error_campos_obligatorios));
            editTextConfirmacionPassword.setError(getText(R.string.error_campos_obligatorios));
            error = true;
        }

        if (error) {
            valido = false;
        } else {
            passwdNuevo = editTextPasswordNuevo.getText().toString();
        }

        return valido;
    }

    /**
     * Runs the password change off the main thread. The progress dialog is built in the
     * constructor from fragmentview's context, so the task can only be created once the view
     * exists. The dialog is shown in onPreExecute and dismissed after the result is handled.
     */
    class CambioClaveAsyncTask extends AsyncTask<String, Void, Void> {

        private String claveVieja;
        private String claveNueva;
        ResultData<LoginInfo> data;
        ProgressDialog progressDialog;
        Exception exception;

        public CambioClaveAsyncTask() {
            progressDialog = new ProgressDialog(fragmentview.getContext());
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                claveVieja = params[0];
                claveNueva = params[1];
                // The new password is sent both as its hash256 value from the suite and as typed,
                // while the old one is sent as received. The two empty strings and the false flag
                // are fixed values.
                data = VCHISuite.AutenticationSuite.changePassword(claveVieja, VCHISuite.SHA.hash256(claveNueva),
                        "", "", claveNueva, false);
            } catch (Exception exception) {
                this.exception = exception;
                LogManager.Logger.logError("Cambio Clave Requerido", exception);
                // A non-null data with status "failed" lets onPostExecute take the failure branch.
                // The exception itself is kept and logged but not shown to the user.
                if (data == null)
                    data = new ResultData<>();
                data.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            DialogInformation info;

            // The dialog is built with its title on every run but shown only on failure.
            info = new DialogInformation().newInstance();
            info.setTitulo("Aviso");

            // Success moves on through processUser without any message.
            if (data.isOk()) {
                processUser();
            } else {
                info.setContent(data.getMessage());
                info.show(getFragmentManager(), "info");
            }
            progressDialog.dismiss();
            progressDialog.hide();
        }

        private void processUser() {
            // Reads the stored login info from LoginInfoApp. When its aceptoTerminos flag is false
            // the user gets the terms-of-use fragment, otherwise the main fragment.
            if (!LoginInfoApp.getLoginInfo().aceptoTerminos) {
                ((PlantillaActivity) getActivity()).replaceFragment(new TerminosUsoFragment());
            } else {
                ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
            }
        }
    }
}
