/*
 * Collects a dependent's name, surname, birth date, gender and relationship in a form, checks
 * them, and registers the dependent on a background task. onCreateView inflates the layout and
 * InitControls wires the date picker and two list selectors to the fields. A non-home menu item
 * calls registrarDependientes, and validarCampos copies the field texts into the string fields
 * that are passed to RegistroAsyncTask. On success the task updates the login info and opens
 * HomeActivity with the new patient and the service type. On failure it shows the returned
 * message. newInstance must be called with a non-null service type before the fragment is used,
 * because onPostExecute calls name() on it.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.controls.date.DatePickerDialog;
import com.galviren.controls.date.DatePickerStandar;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.AppGlobal;
import com.galviren.library.domain.DependentRegister;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegistroDependienteFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Bundle key under which the current birth-date text is handed to DatePickerStandar before
     * each display.
     */
    private static final String FECHA_NACIMIENTO_TAG = "fecha_de_nacimiento";

    MaterialEditText editTextNombre, editTextApellido, editTextFechaNacimiento, editTextGenero, editTextParentesco;
    /**
     * Both picker variants are shown under this tag, so onCreate can find a restored
     * DatePickerDialog by it.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    View fragmentView;
    Context context;
    /**
     * These five strings are overwritten by every validarCampos call, even when validation fails,
     * and are read only when the task is started.
     */
    String nombre;
    String apellido;
    String fechaNac;
    String genero;
    String parentesco;
    String[] sexoPersona;
    String[] parentescos;
    MainFragment pantallaInicial;
    MainFragment.TipoCita tipoServicio;


    /**
     * Configures and returns this same instance instead of creating a new fragment, so it can be
     * chained at the call site.
     */
    public RegistroDependienteFragment newInstance(MainFragment pantallaInicial, MainFragment.TipoCita tipoCita) {
        this.pantallaInicial = pantallaInicial;
        tipoServicio = tipoCita;
        return this;
    }

    @Override
    public void onAttach(Activity actividad) {
        // The host activity must be a PlantillaActivity; the cast that follows fails otherwise. It
        // sets the action bar title as soon as the fragment attaches.
        super.onAttach(actividad);
        ((PlantillaActivity) getActivity()).setActionBar(getString(R.string.labeltituloregistrodependiente), true);
        // Application context, used later for the success Toast.
        this.context = AppGlobal.getAppContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the picker without its listener.
        // Reattaching it lets the chosen date reach onDateSet here. The service type comes back
        // from onSaveInstanceState.
        if (savedInstanceState != null) {
            tipoServicio = (MainFragment.TipoCita) savedInstanceState.getSerializable("tipoServicio");
            //Reset the DatePickerDialog listener.
            DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }
        }
        LogManager.Logger.sendLogScreen("RegistroDependiente");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored as a Serializable under the same key that onCreate reads back.
        outState.putSerializable("tipoServicio", tipoServicio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.registrodependiente, container, false);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        // Must run after the inflate, because InitControls looks up every view inside
        // fragmentView.
        InitControls();
        // Focus starts on the name field; the date, gender and relationship fields open their
        // dialogs whenever they gain focus.
        editTextNombre.requestFocus();

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menuactionregistro, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ((PlantillaActivity) getActivity()).ocultarTeclado(editTextParentesco, null);
        // The keyboard is hidden first. The home arrow replaces this screen with a new
        // MainFragment, and every other item in the inflated menu starts registration.
        switch (item.getItemId()) {
            case android.R.id.home:
                ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
                break;
            default:
                registrarDependientes();
                break;
        }
        return true;
    }

    public void registrarDependientes() {
        ((PlantillaActivity) getActivity()).ocultarTeclado(editTextParentesco, null);
        // validarCampos also captures the current field texts, so the values passed below are the
        // ones it has just checked.
        if (validarCampos()) {
            // Argument order matters: doInBackground reads index 0 as name, 1 surname, 2 birth
            // date, 3 relationship and 4 gender.
            new RegistroAsyncTask().execute(nombre, apellido, fechaNac, parentesco, genero);
        }
    }

    /**
     * Inner class, so it can read the fragment's tipoServicio and context and call getString,
     * getActivity and startActivity on completion.
     */
    public class RegistroAsyncTask extends AsyncTask<String, Void, Void> {
        ResultData<DependentRegister> resultData;
        /**
         * Created when the task is constructed, so fragmentView must already exist.
         */
        ProgressDialog progress = new ProgressDialog(fragmentView.getContext());
        Exception exception;
        Context contexto;
        String nombre;
        String apellido;
        Date fechaNac;
        String genero;
        String parentesco;
        /**
         * Built in the background from the same values sent to the server, then completed with the
         * server's patient id and passed to HomeActivity.
         */
        PatientService pacienteCreado;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                nombre = params[0];
                apellido = params[1];
                // The date text comes from the picker in day/month/year form, for example
                // "5/3/1995".
                fechaNac = convertirFecha(params[2]);
                parentesco = params[3];
                genero = params[4];
                pacienteCreado = new PatientService();
                pacienteCreado.Nombre = nombre;
                pacienteCreado.Apellido = apellido;
                // For example "Ana" and "Ruiz" give "Ana Ruiz".
                pacienteCreado.Nombre_Completo = String.format("%s %s", nombre, apellido);
                pacienteCreado.Fecha_de_Nacimiento = fechaNac;
                pacienteCreado.Sexo = genero;
                pacienteCreado.EsDependiente = true;
                pacienteCreado.Tipo_Relacion = parentesco;
                // Residence country is taken from the logged-in user's login info.
                pacienteCreado.Pais_Residencia = LoginInfoApp.getLoginInfo().pais;

                // The server call receives the individual values plus the main domain from the
                // login info, not the PatientService object.
                resultData = VCHISuite.UserSuite.addDependent(nombre, apellido, fechaNac, parentesco, genero, LoginInfoApp.getLoginInfo().dominioPrincipal);

            } catch (Exception ex) {
                exception = ex;
                LogManager.Logger.logError("Registro", ex);
                // Any exception leaves a non-null result marked "failed", so onPostExecute can
                // always call isOk().
                if (resultData == null)
                    resultData = new ResultData<>();
                resultData.status = "failed";

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so dialogs, Toasts and activity starts
            // are allowed here.
            progress.dismiss();
            progress.hide();
            if (resultData.isOk()) {
                LoginInfo loginInfo = LoginInfoApp.getLoginInfo();
                // The server decides whether another dependent may be registered, and the updated
                // login info is stored back through LoginInfoApp.
                loginInfo.PermitirRegistrarOtroDependiente = resultData.getData().PermitirRegistrarOtroDependiente; //setear si puede o no registrar dependiente
                LoginInfoApp.setLoginInfo(loginInfo);

                // The id must be set before the object is placed in the Intent, because putExtra
                // with an object requires a Serializable or Parcelable value and the extra holds
                // the object as it stands at that moment.
                pacienteCreado.Paciente_Id = resultData.getData().idPaciente;
                Toast.makeText(context, getString(R.string.dependienteregistrado), Toast.LENGTH_LONG).show();
                final Intent mainIntent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                mainIntent.putExtra("pacienteACita", pacienteCreado);
                // tipoServicio is set through newInstance and kept across a recreation by
                // onSaveInstanceState.
                mainIntent.putExtra("tiposervicio", tipoServicio.name());
                startActivity(mainIntent);

            } else {
                // Covers both a server rejection and a caught exception; the dialog shows whatever
                // message the ResultData carries.
                DialogInformation msj = new DialogInformation().newInstance();
                msj.setTitulo(getString(R.string.labelaviso));
                msj.setContent(resultData.getMessage());
                msj.show(getFragmentManager(), "info");
            }
        }

        private Date convertirFecha(String fecha) {
            // Number fields in SimpleDateFormat parse a variable number of digits, so "dd/M/yyyy"
            // accepts "5/3/1995" as well as "05/12/1995".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy");
            // If parsing fails, the current date and time is returned instead.
            Date convertedDate = new Date();
            try {
                convertedDate = dateFormat.parse(fecha);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertedDate;
        }
    }

    private void InitControls() {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens on 1995 with today's month and day, and reports the chosen date to this
        // fragment's onDateSet.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                RegistroDependienteFragment.this, 1995,
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);

        editTextNombre = (MaterialEditText) fragmentView.findViewById(R.id.editTextNombre);
        editTextApellido = (MaterialEditText) fragmentView.findViewById(R.id.editTextApellido);
        editTextFechaNacimiento = (MaterialEditText) fragmentView.findViewById(R.id.editTextFechaNacimiento);
        editTextGenero = (MaterialEditText) fragmentView.findViewById(R.id.editTextGenero);
        editTextParentesco = (MaterialEditText) fragmentView.findViewById(R.id.editTextParentesco);
        sexoPersona = getResources().getStringArray(R.array.sexos);
        parentescos = getResources().getStringArray(R.array.parentesco);
        new DatePickerStandar();
        // Built once with the field's text at setup time; later values reach it through the args
        // bundle set before each show.
        final DatePickerStandar datePicker = DatePickerStandar.newInstance(getActivity(), editTextFechaNacimiento.getText().toString());
        // A single bundle reused for every display; its birth-date entry is overwritten each time.
        final Bundle args = new Bundle();


        editTextFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Above KitKat the DatePickerDialog is used and its result arrives through
                // onDateSet. Otherwise DatePickerStandar writes the formatted date straight into
                // the field through its listener.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Limits the selectable years to the current year minus 100 up to the current
                    // year.
                    datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR));
                    datePickerDialog.setCloseOnSingleTapDay(false);
                    datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                } else {
                    String fecha = editTextFechaNacimiento.getText().toString();
                    args.putString(FECHA_NACIMIENTO_TAG, fecha);

                    datePicker.setArguments(args);
                    datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                        @Override
                        public void dateDialogPickerDateSet(String dateFormat) {
                            editTextFechaNacimiento.setText(dateFormat);
                        }
                    });
                    datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                }


            }

        });

        // Repeats the click behaviour so the picker also opens when the field gains focus by
        // navigation, not only when tapped.
        editTextFechaNacimiento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean selected) {
                if (selected) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR));
                        datePickerDialog.setCloseOnSingleTapDay(false);
                        datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                    } else {

                        String fecha = editTextFechaNacimiento.getText().toString();
                        args.putString(FECHA_NACIMIENTO_TAG, fecha);
                        datePicker.setArguments(args);
                        datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                            @Override
                            public void dateDialogPickerDateSet(String dateFormat) {
                                editTextFechaNacimiento.setText(dateFormat);
                            }
                        });
                        datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                    }
                }
            }
        });

        // Opens a single-choice list built from the gender string array and writes the chosen
        // entry into the field.
        editTextGenero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSelectorDialog sexo = ListSelectorDialog.newInstance(getActivity(), getString(R.string.genero), sexoPersona);
                sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        editTextGenero.setText(item);
                        // Moving focus fires the relationship field's focus listener, which opens
                        // the relationship list next. Together with onDateSet this chains date,
                        // then gender, then relationship.
                        editTextParentesco.requestFocus();

                    }
                });
                sexo.show(getFragmentManager(), "genero");
            }
        });

        // Opens the same gender list when the field gains focus, for example after onDateSet moves
        // focus here.
        editTextGenero.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean selected) {
                if (selected) {
                    ListSelectorDialog sexo = ListSelectorDialog.newInstance(getActivity(), getString(R.string.genero), sexoPersona);
                    sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String item) {
                            editTextGenero.setText(item);
                            editTextParentesco.requestFocus();

                        }
                    });
                    sexo.show(getFragmentManager(), "genero");
                }
            }
        });

        // The relationship list is built from the relationship string array; choosing an entry
        // only fills the field and moves focus nowhere.
        editTextParentesco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSelectorDialog parentesco = ListSelectorDialog.newInstance(getActivity(), getString(R.string.parentesco), parentescos);
                parentesco.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        editTextParentesco.setText(item);

                    }
                });
                // The relationship dialog is shown under the same "genero" tag as the gender list.
                parentesco.show(getFragmentManager(), "genero");
            }
        });
        // Fires when gender selection moves focus here, opening the relationship list without a
        // tap.
        editTextParentesco.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean selected) {
                if (selected) {
                    ListSelectorDialog parentesco = ListSelectorDialog.newInstance(getActivity(), getString(R.string.parentesco), parentescos);
                    parentesco.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String item) {
                            editTextParentesco.setText(item);

                        }
                    });
                    parentesco.show(getFragmentManager(), "genero");
                }
            }
        });
    }

    /**
     * Checks relationship, gender, birth date, surname and name in that order, marking every
     * failing field rather than stopping at the first. Only the surname and name checks request
     * focus, so when the name fails it takes focus last. Name and surname allow at most 30
     * characters: a 31-character name gets the length message, an empty one the incomplete-data
     * message.
     */
    boolean validarCampos() {
        boolean error = false;
        boolean valido = true;

        if (editTextParentesco.getText().length() == 0) {
            editTextParentesco.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextGenero.getText().length() == 0) {
            editTextGenero.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextFechaNacimiento.getText().length() == 0) {
            editTextFechaNacimiento.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextApellido.getText().length() == 0) {
            editTextApellido.setError(getText(R.string.datosIncompletos));
            editTextApellido.requestFocus();
            error = true;
        }
        if (editTextApellido.getText().length() > 30) {
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.menoscaracteresapellido));
            error = true;
        }

        if (editTextNombre.getText().length() > 30) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.menoscaracteresnombre));
            error = true;
        }

        if (editTextNombre.getText().length() == 0) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        // The field texts are copied whether or not validation passed.
        nombre = editTextNombre.getText().toString();
        apellido = editTextApellido.getText().toString();
        fechaNac = editTextFechaNacimiento.getText().toString();
        genero = editTextGenero.getText().toString();
        parentesco = editTextParentesco.getText().toString();
        if (error == true)
            valido = false;

        return valido;

    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The month from the picker is zero-based, hence the +1. For example day 5, month 2, year
        // 1995 gives "5/3/1995", which convertirFecha parses with "dd/M/yyyy".
        String date = String.format("%d/%d/%d", day, month + 1, year);
        editTextFechaNacimiento.setText(date);
        // Moving focus to gender opens the gender list through that field's focus listener.
        editTextGenero.requestFocus();
    }
}
