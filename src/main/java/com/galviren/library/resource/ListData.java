package com.galviren.library.resource;

import android.content.Context;

import com.beldero.beldero1.R;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.Country;
import com.galviren.library.domain.CountryListApp;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.service.source.SalesForceService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists shown in the pickers, read from the backend. Both methods block, so they run in
 * doInBackground.
 */
public class ListData {

    public static class CountryData {

        /**
         * Reads the countries of the configured dominio and returns their display names. Each
         * Country.Translate gets the display name (the country name as given), and the list is
         * stored in CountryListApp so getCountryName can map a chosen name back. On failure the
         * status and message of the query are returned with no data.
         */
        public static ResultData<String[]> getCountryList(Context context) {
            ResultData<String[]> response = new ResultData<>();
            // On a first run (from the slider) no session exists yet.
            VCHISuite.AutenticationSuite.validateSession();
            ResultData<List<Country>> countries = SalesForceService.Query.listCountry();

            response.status = countries.status;
            response.message = countries.message;

            if (countries.isOk()) {
                List<Country> list = countries.getData() != null ? countries.getData() : new ArrayList<Country>();
                String[] names = new String[list.size()];

                for (int i = 0; i < list.size(); i++) {
                    list.get(i).Translate = list.get(i).getPais();
                    names[i] = list.get(i).Translate;
                }

                CountryListApp.setCountryList(list);
                response.setData(names);
            }

            return response;
        }
    }

    public static class PatientData {

        /**
         * Reads the dependents of the logged-in patient and returns the list the patient picker
         * shows: first an entry named R.string.citaParaMi, then the dependents, last an entry
         * named R.string.agregarDependiente (the pickers match these two by their text, and the
         * scheduled-appointments query skips the first and last entries). The list is always set,
         * also when the query fails; status and message are those of the query.
         */
        public static ResultData<ArrayList<PatientService>> getDependents() {
            ResultData<ArrayList<PatientService>> response = new ResultData<>();
            ResultData<ArrayList<PatientService>> dependents =
                    SalesForceService.Query.listDependents(LoginInfoApp.getLoginInfo().idPaciente);

            response.status = dependents.status;
            response.message = dependents.message;

            Context context = AppGlobal.getAppContext();
            ArrayList<PatientService> list = new ArrayList<>();

            PatientService forMe = new PatientService();
            forMe.Nombre_Completo = context.getString(R.string.citaParaMi);
            list.add(forMe);

            if (dependents.getData() != null) {
                list.addAll(dependents.getData());
            }

            PatientService addDependent = new PatientService();
            addDependent.Nombre_Completo = context.getString(R.string.agregarDependiente);
            list.add(addDependent);

            response.setData(list);
            return response;
        }
    }
}
