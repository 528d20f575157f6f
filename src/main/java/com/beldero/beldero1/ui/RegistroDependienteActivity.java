/*
 * Screen for registering a dependent of the logged-in patient: it reads language, kiosk layout and
 * provider settings from shared preferences, builds the form, and lets the user pick a birth date,
 * gender and relationship through dialogs. registrarDependientes runs validarCampos, which copies
 * the form text into the activity fields, then starts RegistroAsyncTask. That task normalizes the
 * date and relationship, calls VCHISuite.UserSuite.addDependent off the UI thread, and on success
 * updates the shared LoginInfo and opens either the appointment scheduler or the home screen. Both
 * date-picker callbacks write the chosen day into selectedDate, which validarCampos later checks
 * against today.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.receivers.OnScreenOffReceiver;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.controls.date.DatePickerDialog;
import com.galviren.controls.date.DatePickerStandar;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.DependentRegister;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.utilities.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegistroDependienteActivity extends KioskModeBaseActivity implements com.galviren.controls.date.DatePickerDialog.OnDateSetListener, com.layernet.thaidatetimepicker.date.DatePickerDialog.OnDateSetListener {

    /**
     * Fragment tag for the standard date dialog; onCreate and the click and focus listeners look
     * it up so they reattach to an existing dialog rather than opening a second one.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    private static final String FECHA_NACIMIENTO_TAG = "fecha_de_nacimiento";
    SettingApp settings;
    public static final String MY_PREFERENCES = "preferences";
    public static final String MY_PREFERENCES_MEDIPUNTO = "preferencesMedipunto";
    /**
     * sharedPref holds the kiosk settings (language, esMedipunto flag, orientation); mSharedPref
     * holds the provider domain.
     */
    SharedPreferences sharedPref;
    SharedPreferences mSharedPref;
    Context context;
    // Elementos de la Interfaz
    MaterialEditText editTextNombre, editTextFechaNacimiento, editTextApellido, editTextGenero, editTextParentesco;
    /**
     * Calendar set to "now" in InitControls; its year bounds the picker's year range and it is the
     * Thai picker's maximum date.
     */
    private Calendar c;
    String[] sexoPersona;
    String[] parentescos;
    String[] parentescosLista;
    Toolbar toolbar;
    /**
     * Holds this activity so anonymous listeners can pass it as the listener argument when they
     * create dialogs.
     */
    RegistroDependienteActivity registro;
    View fragmentView;
    ImageView img;
    DatePickerStandar datePicker;
    private String idioma;
    private InputMethodManager im;
    /**
     * Provider domain sent with the registration; it comes from preferences or, when that is
     * empty, from the logged-in user's main domain.
     */
    String dominio;
    private boolean mediPunto;
    private String orientacion;

    /**
     * Only VIDEOCONFERENCE is used, passed by its name() string ("VIDEOCONFERENCE") as the
     * service-type extra to HomeActivity.
     */
    private enum TipoCita { CHAT, VIDEOCONFERENCE }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before any layout is chosen, because the esMedipunto flag selects
        // which layout and action bar are used below.
        super.onCreate(savedInstanceState);
        settings = new SettingApp();

        sharedPref = getSharedPreferences(MY_PREFERENCES_MEDIPUNTO, Context.MODE_PRIVATE);
        mSharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        idioma = sharedPref.getString("idioma","");
        mediPunto = sharedPref.getBoolean("esMedipunto", false);
        orientacion= sharedPref.getString("orientacion", "");

        dominio = mSharedPref.getString("proveedor", "");
        // Falls back to the session's main domain only when the stored provider is empty and a
        // session exists; otherwise dominio stays the empty string.
        if(dominio.isEmpty() && LoginInfoApp.getLoginInfo() != null){
            dominio = LoginInfoApp.getLoginInfo().dominioPrincipal;
        }

        // Orientaciones de las Pantallas de acuerdo a la aplicación
        if (orientacion.equals("Horizontal")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT); }

        // Sin sesión iniciada se vuelve al login
        if(LoginInfoApp.getLoginInfo() == null){
            Intent intent = new Intent(this, LoginPacienteActivity.class);
            startActivity(intent);
            finish();
        }

        // The locale is replaced only when a language preference is stored; the language code
        // itself comes from SettingApp, not from idioma.
        if(!idioma.equals("")){
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
            c = Calendar.getInstance();
        }

        // Si es Medipunto inflar layout de Medipunto
        if(mediPunto){
            setContentView(R.layout.registro_dependiente_activity_medipunto);
            toolbar = findViewById(R.id.toolbar_beldero);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            setActionBarMedipunto(getString(R.string.labeltituloregistrodependiente), false);
        }else{
            setContentView(R.layout.registro_dependiente_activity);
            toolbar = findViewById(R.id.toolbar_beldero);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            img = toolbar.findViewById(R.id.img_central);
            setActionBar(getString(R.string.labeltituloregistrodependiente), true);

        }

        registro = this;
        // Context
        context = getApplicationContext();

        // After recreation a date dialog may still be attached under DATEPICKER_TAG; its listener
        // is set back to this new instance so onDateSet reaches the live activity.
        if (savedInstanceState != null) {
            final DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().
                    findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }
        }
        getIntent().getExtras();

        LogManager.Logger.sendLogScreen("RegistroDependiente");
        // InitControls needs setContentView to have run, since it looks up the form views by id.
        InitControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuactionregistro, menu);
        // On Medipunto the registration action is hidden, so registration can only start from the
        // on-screen button handled by registrar.
        if(mediPunto){

            MenuItem item = menu.findItem(R.id.action_registro);
            item.setVisible(false);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The keyboard is hidden against the relationship field's window, which belongs to the
        // same window as the whole form.
        ocultarTeclado(null, editTextParentesco);
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(mainIntent);
                finish();
                break;

            // Any item other than home, such as the registration action, submits the form.
            default:
                registrarDependientes();
                break;
        }

        return true;
    }
    /**
     * Submits the form: after validation succeeds, the gender label is turned into its Spanish
     * value and the five fields are handed to the background task in the order doInBackground
     * reads them.
     */
    public void registrarDependientes(){

        ocultarTeclado(null, editTextParentesco);
        if (validarCampos()) {
            // Gender labels from the other supported languages are mapped to "Masculino" or
            // "Femenino"; labels not listed, such as ones already in Spanish, pass through
            // unchanged.
            if (genero.equals("Male") ||
                    genero.equals("ชาย") ||
                    genero.equals("Erkek") ||
                    genero.equals("Мужской")) {
                genero = "Masculino";
            } else if (genero.equals("Female") ||
                       genero.equals("หญิง") ||
                       genero.equals("Kadın") ||
                       genero.equals("Женский")) {
                genero = "Femenino";
            }

            new RegistroAsyncTask().execute(nombre, apellido, fechaNac, parentesco, genero);

        }
    }

    /**
     * Builds the dialogs and wires click and focus listeners on the three picker fields; each
     * listener does the same work so that a tap or a focus move from the keyboard opens the same
     * picker.
     */
    private void InitControls() {
        c = Calendar.getInstance();
        // The standard dialog opens on 1995 with today's month and day; the year range is set
        // later, each time the dialog is shown.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(registro, 1995, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
        datePickerDialog.getMaxYear();

        editTextNombre = findViewById(R.id.editTextNombre);
        editTextApellido = findViewById(R.id.editTextApellido);
        editTextFechaNacimiento = findViewById(R.id.editTextFechaNacimiento);
        editTextGenero = findViewById(R.id.editTextGenero);
        editTextParentesco = findViewById(R.id.editTextParentesco);
        sexoPersona = getResources().getStringArray(R.array.sexos);
        parentescos = getResources().getStringArray(R.array.parentesco);
        parentescosLista = getResources().getStringArray(R.array.parentesco);
        // The relationship field stays disabled until a gender is chosen, which sets a fill-in
        // order of date, gender, then relationship.
        editTextParentesco.setEnabled(false);
        datePicker = new DatePickerStandar();
        datePicker = DatePickerStandar.newInstance(registro, editTextFechaNacimiento.getText().toString());

        // Shared bundle that carries the current date text to DatePickerStandar on older devices,
        // so the dialog can open on the date already entered.
        final Bundle args = new Bundle();
        editTextFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Newer than KitKat uses the calendar-style dialogs; KitKat and older use
                // DatePickerStandar, which writes its date string straight into the field.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){

                    // When the session language is "Tailandés", the Thai picker is used so the
                    // user sees Buddhist-era years; its maximum date is the c calendar, so future
                    // days can't be picked.
                    if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){

                        com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                        dpd.setMaxDate(c);
                        dpd.show(getFragmentManager(), "DatepickerdialogThai");

                    }else{

                        // The year range is the last 100 years up to this year, e.g. 1925 to 2025
                        // when c is in 2025.
                        datePickerDialog.setYearRange(c.get(Calendar.YEAR) - 100, c.get(Calendar.YEAR));
                        datePickerDialog.setCloseOnSingleTapDay(false);
                        DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);

                        // Shows the dialog only if none is already attached under the tag, so
                        // repeated taps don't stack dialogs.
                        if (dpd == null) {
                            datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                        }
                    }

                }else{

                    String fecha = editTextFechaNacimiento.getText().toString();
                    args.putString(FECHA_NACIMIENTO_TAG, fecha);

                    if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){

                        com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                        dpd.show(getFragmentManager(), "DatepickerdialogThai");

                    }else {

                        if (datePicker == null) {
                            datePicker = new DatePickerStandar();
                            datePicker = DatePickerStandar.newInstance(registro, editTextFechaNacimiento.getText().toString());
                        }
                        datePicker.setArguments(args);
                        // In this path the field text is set by the listener and onDateSet is not
                        // called, so selectedDate is not updated here.
                        datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                            @Override
                            public void dateDialogPickerDateSet(String strDate) {
                                editTextFechaNacimiento.setText(strDate);
                            }
                        });

                        // isAdded keeps the same fragment instance from being shown twice.
                        if (!datePicker.isAdded()) {
                            datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                        }
                    }
                }
            }
        });


        // Same choice as the click listener, run when the field gains focus, which also happens
        // through requestFocus calls in other callbacks.
        editTextFechaNacimiento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean bln) {
                if (bln) {

                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                        if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){

                            com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                            dpd.show(getFragmentManager(), "DatepickerdialogThai");

                        }else {

                            datePickerDialog.setYearRange(c.get(Calendar.YEAR) - 100, c.get(Calendar.YEAR));
                            datePickerDialog.setCloseOnSingleTapDay(false);
                            DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);

                            if (dpd == null) {
                                datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                            }
                        }

                    }else{

                        String fecha = editTextFechaNacimiento.getText().toString();
                        args.putString(FECHA_NACIMIENTO_TAG, fecha);

                        if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){
                            com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                            dpd.show(getFragmentManager(), "DatepickerdialogThai");

                        }else {

                            if (datePicker == null) {
                                datePicker = new DatePickerStandar();
                                datePicker = DatePickerStandar.newInstance(registro, editTextFechaNacimiento.getText().toString());
                            }

                            datePicker.setArguments(args);
                            datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                                @Override
                                public void dateDialogPickerDateSet(String strDate) {
                                    editTextFechaNacimiento.setText(strDate);
                                }
                            });

                            if (!datePicker.isAdded()) {
                                datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                            }

                        }
                    }
                }
            }
        });

        editTextGenero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a gender fills the field, enables the relationship field and moves focus
                // to it; that focus change opens the relationship list at once.
                ListSelectorDialog sexo = ListSelectorDialog.newInstance(registro, getString(R.string.genero), sexoPersona);
                sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String itemSelected) {
                        // sexoDependiente records the raw label picked, while registration reads
                        // the gender from the field text.
                        sexoDependiente = itemSelected;
                        editTextGenero.setText(itemSelected);
                        editTextParentesco.setEnabled(true);
                        editTextParentesco.requestFocus();
                    }
                });
                sexo.show(getFragmentManager(), "genero");
            }
        });

        editTextGenero.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ListSelectorDialog sexo = ListSelectorDialog.newInstance(registro, getString(R.string.genero), sexoPersona);
                    sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String itemSelected) {
                            sexoDependiente = itemSelected;
                            editTextGenero.setText(itemSelected);
                            editTextParentesco.setEnabled(true);
                            editTextParentesco.requestFocus();
                        }
                    });
                    sexo.show(getFragmentManager(), "genero");
                }
            }
        });

        editTextParentesco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The relationship list uses parentescosLista, loaded from the same array resource
                // as parentescos; the chosen label is later turned into a Spanish value by
                // convertirRelacionParentesco.
                ListSelectorDialog parentesco = ListSelectorDialog.newInstance(registro, getString(R.string.parentesco), parentescosLista);
                parentesco.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String itemSelected) {
                        editTextParentesco.setText(itemSelected);
                    }
                });
                // The tag "genero" is also used by the gender dialog.
                parentesco.show(getFragmentManager(), "genero");
            }
        });

        editTextParentesco.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ListSelectorDialog parentesco = ListSelectorDialog.newInstance(registro, getString(R.string.parentesco), parentescosLista);
                    parentesco.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String itemSelected) {
                            editTextParentesco.setText(itemSelected);
                        }
                    });
                    parentesco.show(getFragmentManager(), "genero");
                }
            }
        });
    }

	/**
	 * Filled by validarCampos from the field text and read by registrarDependientes when it starts
	 * the task.
	 */
	String nombre, apellido, fechaNac, genero, parentesco;
    private String sexoDependiente;
    /**
     * Set only by the two onDateSet callbacks, at local midnight of the chosen day; stays null
     * until one of them runs.
     */
    private Date selectedDate;

    /**
     * Background registration. onPreExecute shows the progress dialog on the UI thread,
     * doInBackground calls the service on a worker thread, and onPostExecute dismisses the dialog
     * and navigates or shows the server message.
     */
    public class RegistroAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Local copy of the new dependent, built in doInBackground and passed to the next screen
         * once the service returns the patient id.
         */
        PatientService pacienteCreado;

        String nombre1, apellido1, genero1, parentesco1;
        Date fechaNac1;
        Context contexto;
        ResultData<DependentRegister> resultData;
        Exception exception;

        /**
         * Built when the task is created, with the activity as its context, so it is ready for
         * onPreExecute.
         */
        ProgressDialog progress = new ProgressDialog(RegistroDependienteActivity.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // params follow the order used in registrarDependientes: name, surname, date text,
                // relationship label, gender.
                nombre1 = params[0];
                apellido1 = params[1];
                fechaNac1 = convertirFecha(params[2]);
                parentesco1 = convertirRelacionParentesco(params[3]);
                genero1 = params[4];

                pacienteCreado =  new PatientService();
                pacienteCreado.Nombre = nombre1;
                pacienteCreado.Apellido = apellido1;
                pacienteCreado.Nombre_Completo = String.format("%s %s", nombre1,apellido1);
                pacienteCreado.Fecha_de_Nacimiento = fechaNac1;
                pacienteCreado.Sexo = genero1;
                pacienteCreado.EsDependiente = true;
                pacienteCreado.Tipo_Relacion = parentesco1;
                // The country of residence is taken from the logged-in account, as a dependent has
                // no country field on the form.
                pacienteCreado.Pais_Residencia = LoginInfoApp.getLoginInfo().pais;


                // Only the raw values and dominio are sent; the PatientService object above is
                // used solely as the extra for the next screen.
                resultData = VCHISuite.UserSuite.addDependent(nombre1, apellido1, fechaNac1, parentesco1, genero1,dominio);

            } catch (Exception e) {
                exception = e;
                LogManager.Logger.logError("Registro", e);
                if (resultData == null)
                    resultData = new ResultData<>();
                resultData.status = "failed";
            }

            return null;
        }

        /**
         * Parses a "day/month/year" string; the single M also accepts one-digit months, e.g.
         * "5/3/1990" is 5 March 1990. If parsing fails the current date returned by new Date() is
         * kept.
         */
        private Date convertirFecha(String fecha) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy");

            Date  convertedDate = new Date();

            try {

                convertedDate = dateFormat.parse(fecha);

                // For Thai sessions the field holds a Buddhist-era year (Gregorian + 543, see the
                // Thai onDateSet), so the parsed date is converted back with
                // DateUtil.buddhistToDate.
                if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){
                    convertedDate = DateUtil.buddhistToDate(convertedDate);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            return convertedDate;
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
            progress.hide();
            // On success the new PermitirRegistrarOtroDependiente value is written back into the
            // shared LoginInfo so other screens see whether more dependents may be added.
            if (resultData.isOk()) {

                LoginInfo loginInfo = LoginInfoApp.getLoginInfo();
                loginInfo.PermitirRegistrarOtroDependiente = resultData.getData().PermitirRegistrarOtroDependiente;
                // Guardar preferencias de paciente
                LoginInfoApp.setLoginInfo(loginInfo);
                pacienteCreado.Paciente_Id = resultData.getData().idPaciente;

                // With scheduled appointments enabled, the scheduler opens with the new patient id
                // as "idDependiente"; otherwise HomeActivity gets the whole patient object and the
                // videoconference service type.
                if(LoginInfoApp.getLoginInfo().CitasProgramadas){

                    Intent mainIntent = new Intent(getApplicationContext(), ProgramarCitaActivity.class);
                    Bundle extras = new Bundle();

                    extras.putString("idDependiente", pacienteCreado.Paciente_Id);
                    mainIntent.putExtras(extras);

                    startActivity(mainIntent);
                    finish();

                }else{

                    // Acomodar objeto paciente con el resultado obtenido
                    Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                    mainIntent.putExtra("pacienteACita", pacienteCreado);
                    mainIntent.putExtra("tiposervicio", TipoCita.VIDEOCONFERENCE.name());

                    startActivity(mainIntent);
                    finish();

                }

            } else {
                // On failure the form stays open and the service message is shown in an
                // information dialog.
                DialogInformation msj = new DialogInformation().newInstance();
                msj.setTitulo(getString(R.string.labelaviso));
                msj.setContent(resultData.getMessage());
                msj.show(getFragmentManager(), "info");
            }


        }
    }

    /**
     * Checks every field without stopping at the first error, so each bad field gets its error
     * mark. The checks run from relationship up to name, and since requestFocus is called in that
     * order, the last failing field nearest the top of the form (name before surname) ends with
     * focus.
     */
    boolean validarCampos() {
        boolean validado = true;
        boolean tieneError = false;

        // Relationship, gender and date get an error mark but no focus request.
        if (editTextParentesco.getText().length() == 0) {
            editTextParentesco.setError(getText(R.string.datosIncompletos));
            tieneError = true;
        }

        if (editTextGenero.getText().length() == 0) {
            editTextGenero.setError(getText(R.string.datosIncompletos));
            tieneError = true;
        }

        if (editTextFechaNacimiento.getText().length() == 0) {
            editTextFechaNacimiento.setError(getText(R.string.datosIncompletos));
            tieneError = true;

        }else{
            // Validar que la fecha de nacimiento no puede ser mayor al día de hoy
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR,cal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date currentDate = cal.getTime();

            // The future-date check only runs when selectedDate was set by an onDateSet callback;
            // date text written through DatePickerStandar leaves it null and skips the check.
            if(selectedDate != null && selectedDate.after(currentDate)){
                editTextFechaNacimiento.setError(getText(R.string.fechaErroneaNacimiento));
                tieneError = true;
            }
        }

        if (editTextApellido.getText().length() == 0) {

            editTextApellido.setError(getText(R.string.datosIncompletos));
            editTextApellido.requestFocus();
            tieneError = true;
        }

        // Surname and name each allow at most 30 characters; 31 or more sets the length error.
        if (editTextApellido.getText().length() > 30) {
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.menoscaracteresapellido));
            tieneError = true;
        }

        if (editTextNombre.getText().length() > 30) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.menoscaracteresnombre));
            tieneError = true;
        }

        if (editTextNombre.getText().length() == 0) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.datosIncompletos));
            tieneError = true;
        }

        // The field text is copied even when validation fails; registrarDependientes only uses it
        // after a true result.
        nombre = editTextNombre.getText().toString();
        apellido = editTextApellido.getText().toString();
        fechaNac = editTextFechaNacimiento.getText().toString();
        genero = editTextGenero.getText().toString();
        parentesco = editTextParentesco.getText().toString();

        if (tieneError) {
            validado = false;
        }
        return validado;
    }

    /**
     * Maps localized relationship labels to the Spanish values sent to the service, e.g. "Father"
     * gives "Padre"; labels with no case, including the Spanish ones, are returned unchanged.
     */
    public String convertirRelacionParentesco(String parentesco){
        String parentescoFinal = parentesco;

        switch (parentesco){
            case "Anne":
            case "Mother":
            case "мати":
            case "แม่":

                parentescoFinal = "Madre" ;
                break;

            case "Baba":
            case "Father":
            case "батько":
            case "พ่อ":

                parentescoFinal = "Padre" ;
                break;

            case "Eş":
            case "Spouse":
            case "дружина":
            case "คู่สมรส":
                parentescoFinal = "Cónyugue" ;
                break;

            case "Çocuk":
            case "Child":
            case "дитина":
            case "เด็ก":

                parentescoFinal = "Hijo(a)" ;
                break;

            case "Diğer":
            case "Other":
            case "Інший":
            case "อื่น ๆ":
                parentescoFinal = "Otro" ;
                break;
        }

        return parentescoFinal;

    }

    /**
     * Callback of the standard dialog. monthOfYear is zero-based, so year 1990, month 2, day 5
     * gives the text "5/3/1990", which convertirFecha reads back.
     */
    @Override
    public void onDateSet(com.galviren.controls.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {

        String mDate = String.format("%d/%d/%d", dayOfMonth, monthOfYear + 1, year);

        // selectedDate is set to local midnight of the chosen day so validarCampos can compare it
        // with today's midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        selectedDate = cal.getTime();

        editTextFechaNacimiento.setText(mDate);
        // Moving focus to gender opens the gender list through its focus listener, keeping the
        // fill-in order going.
        editTextGenero.requestFocus();
    }

    /**
     * Callback of the Thai dialog. The picker reports a Gregorian year, which is shown in the
     * Buddhist era by adding 543, e.g. 1990 shows as "5/3/2533", while selectedDate keeps the
     * Gregorian date for validation.
     */
    @Override
    public void onDateSet(com.layernet.thaidatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Año mostrado en calendario budista
        String mDate = String.format("%d/%d/%d", dayOfMonth, monthOfYear + 1, year + 543);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        selectedDate = cal.getTime();

        editTextFechaNacimiento.setText(mDate);
        editTextGenero.requestFocus();
    }

    @NonNull
    private com.layernet.thaidatetimepicker.date.DatePickerDialog getDatePickerDialogThai() {
        Calendar now = Calendar.getInstance();

        return com.layernet.thaidatetimepicker.date.DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
    }


    // Ocultar mostrar teclado en pantalla
    public void ocultarTeclado(MaterialEditText etxt, EditText etxt2) {
        // The window token of the given field selects the window whose keyboard is hidden; etxt is
        // used when not null, otherwise etxt2.
        InputMethodManager imm;

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (etxt != null) {
            imm.hideSoftInputFromWindow(etxt.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(etxt2.getWindowToken(), 0);
        }

    }


    /**
     * Sets up the up button and title for the Medipunto layout; the title is shown only when
     * non-empty, e.g. "" hides it.
     */
    public void setActionBarMedipunto(String titulo, Boolean animacion) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(animacion);
        actionBar.setHomeButtonEnabled(animacion);
        boolean showTitle = (titulo.length() > 0) ? true : false;
        actionBar.setDisplayShowTitleEnabled(showTitle);
        if (showTitle)
            actionBar.setTitle(titulo);
    }


    /**
     * Same logic as setActionBarMedipunto, used by the normal layout with the up button enabled.
     */
    public void setActionBar(String titulo, Boolean animacion) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(animacion);
        actionBar.setHomeButtonEnabled(animacion);
        boolean showTitle = (titulo.length() > 0) ? true : false;
        actionBar.setDisplayShowTitleEnabled(showTitle);
        if (showTitle)
            actionBar.setTitle(titulo);
    }

    /**
     * When OnScreenOffReceiver reports kiosk mode not active, back moves the whole task to the
     * background instead of closing this screen; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {

        if (!OnScreenOffReceiver.isKioskModeActive(getApplicationContext())) {
            moveTaskToBack(true);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Button handler for cancel: opens the home screen and finishes this one, discarding the form.
     */
    public void cancelar(View view) {
        Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Button handler for register, used by the layout buttons; it runs the same path as the
     * action-bar item.
     */
    public void registrar(View view) {
        registrarDependientes();
    }
}
