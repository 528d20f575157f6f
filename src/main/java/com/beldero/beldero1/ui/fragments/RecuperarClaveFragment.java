/*
 * Runs the password-recovery screen: the user types an email and confirms through an action-bar
 * item. The email is checked, and resetUserPassword is then called on a background task while a
 * progress dialog shows. On success the host activity shows message dialog 1 and the screen goes
 * back to a new LoginPacienteFragment. On failure the returned message appears in a dialog. The
 * home button also returns to login.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.utilities.validators.Texts;

public class RecuperarClaveFragment extends Fragment {
    Context context;
    View fragmentView;
    MaterialEditText editTextCorreoUsuario;
    public RecuperarClaveFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((PlantillaActivity) getActivity()).setActionBar(getString(R.string.labeltitulorecuperarclave), true);
        // Keeps the application context so InitControls can hand it to AppGlobal.
        context = getActivity().getApplicationContext();
    }

     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.recuperarclave, container, false);
        // Without this call, onCreateOptionsMenu is never invoked and the recovery action would
        // not appear.
        setHasOptionsMenu(true);
        InitControls();
        editTextCorreoUsuario.requestFocus();
        LogManager.Logger.sendLogScreen("RecuperarClave");
        return fragmentView;
    }

    private void InitControls() {
        AppGlobal.setAppContext(context);
        editTextCorreoUsuario = (MaterialEditText)fragmentView.findViewById(R.id.editTextCorreoUsuario);
        editTextCorreoUsuario.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menuactionregistro,menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean resultado=true;
        ((PlantillaActivity) getActivity()).ocultarTeclado(editTextCorreoUsuario, null);
        switch (item.getItemId()){
            case android.R.id.home:
                ((PlantillaActivity)getActivity()).replaceFragment(new LoginPacienteFragment());
                break;
            // There is no break here, so after recuperarClave runs, the superclass handler decides
            // the value returned.
            case R.id.action_registro:
                recuperarClave();
            default:
                resultado=super.onOptionsItemSelected(item);
        }
        return resultado;
    }

    void recuperarClave(){
        ((PlantillaActivity) getActivity()).ocultarTeclado(editTextCorreoUsuario, null);

        // An invalid email only shows an error and focuses the field; no request is sent.
        if (!Texts.Email.isValid(editTextCorreoUsuario.getText().toString())) {
            editTextCorreoUsuario.requestFocus();
            editTextCorreoUsuario.setError(getText(R.string.correoincorrecto));
        }else {
            // The empty string argument is not read by doInBackground.
            new InitSessionTask().execute("");
        }
    }

             class InitSessionTask extends AsyncTask<String, Void, String> {
                 private ResultData resultData;
                 /**
                  * Created with the task object on the UI thread, so it can be shown in
                  * onPreExecute.
                  */
                 ProgressDialog progress= new ProgressDialog(fragmentView.getContext());
                 public InitSessionTask() {
                 }

                 @Override
                 protected void onPreExecute() {
                     super.onPreExecute();
                     progress.show();
                 }

                 @Override
                 protected String doInBackground(String... data) {
                     try {
                         // Only the typed email varies; every other argument is a fixed false or
                         // empty value.
                         resultData=VCHISuite.AutenticationSuite.resetUserPassword(editTextCorreoUsuario.getText().toString(),false,"",false,"","");
                     }catch (Exception e){
                         LogManager.Logger.logError("RecuperarClaveFragment",e);
                         resultData = new ResultData();
                     }

                     return null;
                 }

                 @Override
                 protected void onPostExecute(String result) {
                     progress.dismiss();
                     DialogInformation info = new DialogInformation().newInstance();
                     // The title is set on each result, but the dialog is only shown in the
                     // failure branch.
                     info.setTitulo("Aviso");
                     if (resultData.isOk()){
                         ((PlantillaActivity)getActivity()).mostrarMensajeDialogo(1);
                         ((PlantillaActivity)getActivity()).replaceFragment(new LoginPacienteFragment());
                     }else{
                         info.setContent(resultData.getMessage());
                         info.show(getFragmentManager(), "info");
                     }
                 }

    }
}
