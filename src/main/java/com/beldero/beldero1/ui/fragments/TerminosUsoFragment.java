/*
 * Shows the terms of use and records whether the user accepts them. onCreateView reads the terms
 * id from the login info and starts a task that fetches the HTML; once it loads, the text is shown
 * in the WebView and the activity supplies the accept and cancel buttons. Either button starts a
 * second task that sends the choice, removes the buttons, and opens MainFragment only when
 * acceptance succeeded, or LoginPacienteFragment otherwise. One shared progressDialog covers both
 * tasks.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;

public class TerminosUsoFragment extends Fragment {
    WebView localWebView;
    View fragmentView;
    Context context;
    /**
     * Shared by both tasks: shown in each onPreExecute, dismissed once the terms load and again in
     * onPause.
     */
    public ProgressDialog progressDialog;
    TextView texto;
    View botones;

    /**
     * Terms id read once from LoginInfoApp and passed on to the fetch task.
     */
    String idTerminos;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.terminosuso, container, false);
        localWebView = (WebView) fragmentView.findViewById(R.id.webViewTerminosUso);
        ((PlantillaActivity) getActivity()).setActionBar("", false);

        idTerminos = LoginInfoApp.getLoginInfo().idTerminos;
        progressDialog=new ProgressDialog(fragmentView.getContext());

        new GetTerminosUsoTask().execute();

        LogManager.Logger.sendLogScreen("TerminosUso");
        return fragmentView ;
    }

    public void setButtons() {
        // The activity creates the button bar and returns it; it is kept so that ProcessTermsTask
        // can remove it later.
        botones = ((PlantillaActivity)getActivity()).setButtonsTerminos();
        Button botonOK = (Button) botones.findViewById(R.id.btn_terminos_aceptar);
        Button botonCancelar = (Button) botones.findViewById(R.id.btn_terminos_cancelar);

        botonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                procesarTerminos(true);
            }
        });
        botonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                procesarTerminos(false);
            }
        });
    }
    @Override
    public void onPause()
    {
        super.onPause();
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
    }
    /**
     * Sends the choice off the UI thread: true for accept, false for cancel.
     */
    private void procesarTerminos(boolean aceptar){
        new ProcessTermsTask().execute(aceptar);
    }
    class GetTerminosUsoTask extends AsyncTask<Void, Void, Void>
    {
        String terminosUso;

        public GetTerminosUsoTask()
        { }

        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            terminosUso = VCHISuite.UserSuite.getTerminosUso(idTerminos);

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // A fragment left while the terms loaded has no activity for the buttons.
            if (!isAdded())
                return;
            // Loads the fetched text as HTML in UTF-8 with no base URL, so any relative links in
            // it have no base to resolve against.
            localWebView.loadDataWithBaseURL(null, terminosUso, "text/html", "utf-8",null);
            setButtons();
            progressDialog.dismiss();
        }
    }


    class ProcessTermsTask extends AsyncTask<Boolean, Void, Void>
    {
        boolean localAcceptTerms;
        ResultData<String> resultData;

        public ProcessTermsTask()
        { }

        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Boolean... acceptTerms) {

            localAcceptTerms = acceptTerms[0];
            resultData = VCHISuite.UserSuite.processTerminos(localAcceptTerms);
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {

            // The buttons are removed before navigating, whatever the result.
            ViewManager viewManager =(ViewManager)botones.getParent();
            viewManager.removeView(botones);

            // For example, accepting with a failed result, or cancelling with any result, both
            // lead to the login fragment.
            if(resultData.isOk() && localAcceptTerms ){

                ((PlantillaActivity)getActivity()).replaceFragment(new MainFragment());

            } else {
                ((PlantillaActivity) getActivity()).replaceFragment(new LoginPacienteFragment());
            }
        }
    }

}
