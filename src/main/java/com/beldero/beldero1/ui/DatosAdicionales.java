/*
 * Collects extra profile data (birth date, phone, ID number and, in Chile, insurer) for the
 * logged-in patient or for a dependent passed in the intent, and sends it to VCHISuite. onCreate
 * reads preferences and extras and picks a layout; initControls wires the listeners and prefills
 * the fields. Every submit path (the continue button, registrar, or Enter in the ID field via
 * registrarUsuario) runs the same steps: validarCampos, then llenarData, cancel any unfinished
 * task, then start a new UpdateDataAsyncTask. The snapshot fields are shared between the UI thread
 * and the task, and vaciarData clears them after a failed check or a failed update. The activity
 * returns RESULT_FIRST_USER on success and RESULT_CANCELED when closed.
 */
package com.beldero.beldero1.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.AlarmCustom;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.controls.date.DatePickerStandar;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.library.utilities.DateUtil;
import com.galviren.utilities.validators.Texts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Implements both the platform and the Thai picker date callbacks. Each writes the chosen date
 * into textFechaNacimiento as unpadded day/month/year text.
 */
public class DatosAdicionales extends KioskModeBaseActivity implements DatePickerDialog.OnDateSetListener,com.layernet.thaidatetimepicker.date.DatePickerDialog.OnDateSetListener {
    /**
     * The custom dialog and DatePickerStandar share this tag, so the findFragmentByTag checks stop
     * a second picker from opening while one is already showing.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    /**
     * Bundle key that passes the field's current text to DatePickerStandar before it is shown.
     */
    private static final String FECHA_NACIMIENTO_TAG = "fecha_de_nacimiento";
        ImageButton btnContinuar;
        ImageButton btnCerrar;
        public ProgressDialog progressDialog;
        /**
         * Holds the last picked date with the time cleared to midnight; each date callback writes
         * it.
         */
        private Date selectedDate;
        public DialogInformation info;
        /**
         * Keeps the running update so a new submission can cancel an unfinished one before
         * starting its own.
         */
        UpdateDataAsyncTask updateData;
        /**
         * fechaNac, cedula, telefono and aseguradora are snapshots of the form filled by
         * llenarData and read by the background task. Until then, cedula, telefono and aseguradora
         * may hold the dependent's values from the intent, which initControls copies into the
         * views.
         */
        String fechaNac;
        String cedula;
        String telefono;
        /**
         * Taken from the intent. It chooses where prefill values come from and whether
         * updateDependent or updatePatient is called.
         */
        boolean isDependent = false;
        String idDependent;
        String aseguradora;
        /**
         * Defaults to the current time and is replaced by the dependent's birth date when the
         * extra is read.
         */
        Date fechaNacDependent = new Date();
        String[] listaAseguradora;
        public static final String MY_PREFERENCES = "preferencesMedipunto";
        SharedPreferences sharedPref;
        private boolean mediPunto;
        private String idioma;
        /**
         * When this preference equals "Cédula" or "Teléfono", initControls hides the matching
         * field and validarCampos skips its checks.
         */
        String tipoUsername = "";
        SettingApp settings;
        /**
         * Optional hint text from login info for the ID field; when it is empty, initControls uses
         * the default hint string.
         */
        String labelCedula = "";
        MaterialEditText textAseguradora;
        MaterialEditText textCedula;
        MaterialEditText textFechaNacimiento;
        MaterialEditText textTelefono;
        Space spaceCedula;
        Space spaceTelefono;

    /**
     * setContentView must run before initControls, because initControls resolves every view by id
     * from the inflated layout.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences(MY_PREFERENCES,Context.MODE_PRIVATE);
        mediPunto = sharedPref.getBoolean("esMedipunto", false);
        idioma = sharedPref.getString("idioma", "");
        tipoUsername = sharedPref.getString("TipoUsername","");
        settings = new SettingApp();
        try {
            // Any exception while reading extras or changing the locale is only logged, so the
            // activity goes on with whatever fields were set before it.
            isDependent = getIntent().getBooleanExtra("isDependent",false);
            idDependent = getIntent().getStringExtra("idDependent");
            if (isDependent){
                PatientService ps =(PatientService)getIntent().getSerializableExtra("dependent");
                cedula = ps.Cedula;
                telefono = ps.Telefono;
                aseguradora = ps.Aseguradora;
                fechaNacDependent = ps.Fecha_de_Nacimiento;
            }
            // The locale is changed only when a language is saved. The new locale comes from
            // settings.getAppLanguage(), not from idioma itself. This runs before the layout is
            // inflated.
            if (!idioma.equals("")) {
                Resources res = getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(settings.getAppLanguage());
                res.updateConfiguration(conf, dm);
            }

        }catch (Exception e){
            Log.e("ERROR" , "Evaluating Dependent Extras");
        }

        // The esMedipunto preference chooses between two layouts. Both must contain every id that
        // initControls looks up.
        if (mediPunto) {
            setContentView(R.layout.datos_adicionales_medipunto);
        } else {
            setContentView(R.layout.datos_adicionales);
        }

        initControls();
        // Runs after initControls, which has already copied the dependent's cedula, phone and
        // insurer into the views. Clearing the snapshots here therefore only resets state for
        // llenarData.
        vaciarData();

    }

    /**
     * Resolves the views, attaches the click, focus and key listeners, and prefills the fields
     * from either the dependent extras or LoginInfoApp.
     */
    private void initControls(){
        this.btnContinuar = (ImageButton)findViewById(R.id.btnContinuar);
        this.btnCerrar = (ImageButton)findViewById(R.id.btnCerrar);

        this.textAseguradora = (MaterialEditText) findViewById(R.id.aseguradora);
        this.textCedula = (MaterialEditText) findViewById(R.id.cedula);
        this.textFechaNacimiento = (MaterialEditText) findViewById(R.id.fechaNacimiento);
        this.textTelefono = (MaterialEditText) findViewById(R.id.editTextTelefono);
        this.spaceCedula = (Space) findViewById(R.id.spaceCedula);
        this.spaceTelefono = (Space) findViewById(R.id.spaceTelefono);

        // On a valid form outside Medipunto, a birthday alarm is set first from the displayed date
        // text. The snapshot is then taken and a fresh update task starts. An invalid form only
        // clears the snapshot.
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validarCampos()){
                    if (!mediPunto) {
                        String fechaNacimiento = textFechaNacimiento.getText().toString();
                        AlarmCustom alarm = new AlarmCustom();
                        // A birth date counts as missing when it is null, empty or the literal
                        // text "null". The same test is used for login values below.
                        if (!((fechaNacimiento == null) || fechaNacimiento.isEmpty() || fechaNacimiento.equals("null"))){
                            alarm.setAlarmBirthday( getString(R.string.alarma_cumple),fechaNacimiento, alarm.check_notification_status(), false);
                        }
                    }

                    llenarData();
                    // Per AsyncTask, cancelling means onPostExecute will not run for the old task,
                    // so only the newest submission acts on its result.
                    if( updateData != null && updateData.getStatus() != AsyncTask.Status.FINISHED) {
                        updateData.cancel(true);
                    }
                    updateData = new UpdateDataAsyncTask();
                    updateData.execute();
                }else{
                    vaciarData();
                }
            }
        });

        this.btnCerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED to the caller without sending anything.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }});

        // A dependent's date and phone come from the PatientService extra; otherwise they come
        // from the login info.
        if (isDependent){
            mostrarFechaNacimiento(fechaNacDependent);
            this.textTelefono.setText(telefono);
        }
        else {
            // With no login info, the screen redirects to login and returns before the code below,
            // which dereferences getLoginInfo() directly.
            if (LoginInfoApp.getLoginInfo() == null) {
                Intent intent = new Intent(getBaseContext(), LoginPacienteActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            // Login birth dates are strings in "yyyy-MM-dd HH:mm:ss" form, which
            // convertirMostrarFechaNacimiento reformats for display.
            if (!((LoginInfoApp.getLoginInfo().fechaNacimiento == null) || LoginInfoApp.getLoginInfo().fechaNacimiento.isEmpty() || LoginInfoApp.getLoginInfo().fechaNacimiento.equals("null")))
                convertirMostrarFechaNacimiento(LoginInfoApp.getLoginInfo().fechaNacimiento);
            if (!((LoginInfoApp.getLoginInfo().telefono == null) || LoginInfoApp.getLoginInfo().telefono.isEmpty() || LoginInfoApp.getLoginInfo().telefono.equals("null")))
                this.textTelefono.setText(LoginInfoApp.getLoginInfo().telefono);

        }

        if(LoginInfoApp.getLoginInfo() != null) {
           labelCedula = LoginInfoApp.getLoginInfo().LabelCedula;
        }


        // The insurer field is shown and wired only when the login country is "Chile". Its choices
        // come from R.array.aseguradoras.
        if (this.isAseguradora()){
            this.listaAseguradora = getResources().getStringArray(R.array.aseguradoras);

            this.textAseguradora.setVisibility(View.VISIBLE);
            // Click and focus both open the same list selector. Picking an item writes the text,
            // clears focus and hides the keyboard. Clearing focus lets a later focus gain open the
            // selector again.
            this.textAseguradora.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    ListSelectorDialog isapre = ListSelectorDialog.newInstance(DatosAdicionales.this, getString(R.string.aseguradora), listaAseguradora );
                    isapre.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String item) {
                            textAseguradora.setText(item);
                            view.clearFocus();
                            hideKeyboard(view);
                        }
                    });
                    isapre.show(getFragmentManager(), "aseguradora"); hideKeyboard(view);
                }
            });
            this.textAseguradora.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(final View view, boolean isSelected) {
                    if (isSelected) {
                        ListSelectorDialog isapre = ListSelectorDialog.newInstance(DatosAdicionales.this, getString(R.string.aseguradora), listaAseguradora );
                        isapre.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                            @Override
                            public void setItemSelected(String item) {
                                textAseguradora.setText(item);
                                view.clearFocus();
                                hideKeyboard(view);
                            }
                        });

                        isapre.show(getFragmentManager(), "aseguradora"); hideKeyboard(view);
                    }
                }
            });
            // The insurer is prefilled from the dependent extra, or from login info when that
            // value is not null, empty or "null".
            if(isDependent){
                this.textAseguradora.setText(aseguradora);
            }else if (!((LoginInfoApp.getLoginInfo().Aseguradora == null) || LoginInfoApp.getLoginInfo().Aseguradora.isEmpty() || LoginInfoApp.getLoginInfo().Aseguradora.equals("null"))) {
                this.textAseguradora.setText(LoginInfoApp.getLoginInfo().Aseguradora);
            }
        }

        // Supplies the picker's default month and day and the current year for the allowed year
        // range.
        final Calendar calendar = Calendar.getInstance();

        // The custom picker opens on year 1991 with today's month and day. Its callback adds 1 to
        // the zero-based month, so year 1991, month 0, day 5 becomes "5/1/1991".
        final com.galviren.controls.date.DatePickerDialog datePickerDialog = com.galviren.controls.date.DatePickerDialog.newInstance(new com.galviren.controls.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.galviren.controls.date.DatePickerDialog datePickerDialog, int year, int month, int day) {

                final String mDate = String.format("%d/%d/%d", day, month + 1, year);
                Calendar cal = Calendar.getInstance();

                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                selectedDate = cal.getTime();
                textFechaNacimiento.setText(mDate);

            }
        }, 1991, calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                false);

        final DatePickerStandar newFragment_standard = new DatePickerStandar();
        // Created once with the field's text at setup. Later opens reuse it and only replace its
        // arguments and listener.
        final DatePickerStandar datePickerStandar = DatePickerStandar.newInstance(this, textFechaNacimiento.getText().toString());
        final Bundle args = new Bundle();
        // Above KITKAT the custom or Thai dialog is used; at KITKAT or below, DatePickerStandar is
        // used. The Thai picker is chosen whenever the login language is "Tailandés".
        this.textFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                    if (LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")) {
                        com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                        dpd.show(getFragmentManager(), "DatepickerdialogThai");

                    } else {
                        // Limits selectable years to the hundred years up to the current year; for
                        // current year Y the range is Y-100 to Y.
                        datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR));
                        datePickerDialog.setCloseOnSingleTapDay(false);
                        // The dialog is shown only if no fragment with this tag is already
                        // attached.
                        com.galviren.controls.date.DatePickerDialog dpd = (com.galviren.controls.date.DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);
                        if (dpd == null) {
                            datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                        }

                    }
                } else {
                    // The field stays non-clickable while the standard picker is open. The
                    // listener below makes it clickable again once a date is set.
                    textFechaNacimiento.setClickable(false);

                    String fecha = textFechaNacimiento.getText().toString();

                    if (LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")) {
                        com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                        dpd.show(getFragmentManager(), "DatepickerdialogThai");
                    } else {
                        DatePickerStandar dpd = (DatePickerStandar) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);
                        if (dpd == null) {
                            // Sends the current text so the picker can start from the displayed
                            // date.
                            args.putString(FECHA_NACIMIENTO_TAG, fecha);
                            datePickerStandar.setArguments(args);
                            datePickerStandar.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                                @Override
                                public void dateDialogPickerDateSet(String date) {
                                    textFechaNacimiento.setText(date);
                                    textFechaNacimiento.setClickable(true);
                                }
                            });

                            datePickerStandar.show(getFragmentManager(), DATEPICKER_TAG);
                        }
                    }
                }
            }
        });

        // The focus path repeats the click path, but in its older-SDK branch it does not change
        // the field's clickability.
        this.textFechaNacimiento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(final View view, boolean isSelected) {
                if (isSelected) {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                        if (LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")) {
                            com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                            dpd.show(getFragmentManager(), "DatepickerdialogThai");

                        } else {
                            datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 100, calendar.get(Calendar.YEAR));
                            datePickerDialog.setCloseOnSingleTapDay(false);
                            com.galviren.controls.date.DatePickerDialog dpd = (com.galviren.controls.date.DatePickerDialog) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);
                            if (dpd == null) {
                                datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                            }

                        }
                    } else {
                        String fecha = textFechaNacimiento.getText().toString();

                        if (LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")) {
                            com.layernet.thaidatetimepicker.date.DatePickerDialog dpd = getDatePickerDialogThai();
                            dpd.show(getFragmentManager(), "DatepickerdialogThai");
                        } else {
                            DatePickerStandar dpd = (DatePickerStandar) getFragmentManager().findFragmentByTag(DATEPICKER_TAG);
                            if (dpd == null) {
                                args.putString(FECHA_NACIMIENTO_TAG, fecha);
                                datePickerStandar.setArguments(args);
                                datePickerStandar.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {
                                    @Override
                                    public void dateDialogPickerDateSet(String date) {
                                        textFechaNacimiento.setText(date);
                                    }
                                });

                                datePickerStandar.show(getFragmentManager(), DATEPICKER_TAG);
                            }
                        }
                    }
                }
            }
        });


        // The ID field appears only when login info asks for it. It uses either the custom or the
        // default hint and a length limit of MaxLengthCedula characters.
        if (LoginInfoApp.getLoginInfo().PedirCedula) {
            if(labelCedula.isEmpty())
                this.textCedula.setHint(getResources().getString(R.string.cedulaHint));
            else this.textCedula.setHint(labelCedula);
            // Setting this one-element array replaces any filters already on the field.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(LoginInfoApp.getLoginInfo().MaxLengthCedula);
            this.textCedula.setFilters(filterArray);
            this.textCedula.setVisibility(View.VISIBLE);
            if(isDependent){
                this.textCedula.setText(cedula);
            }else if(!((LoginInfoApp.getLoginInfo().cedula == null) || LoginInfoApp.getLoginInfo().cedula.isEmpty() || LoginInfoApp.getLoginInfo().cedula.equals("null"))) {
                this.textCedula.setText(LoginInfoApp.getLoginInfo().cedula);
            }

        }

        // Either a hardware Enter event or the IME Done action submits. Returning false leaves the
        // default editor handling in place.
        this.textCedula.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    Log.i("PRESS", "Enter pressed");
                    registrarUsuario();
                }
                return false;
            }
        });

        // Enter on key-down submits and consumes the key. Other keys and key-up events fall
        // through.
        this.textCedula.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            registrarUsuario();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // The hidden field gets zero height and becomes INVISIBLE along with its spacer, so it
        // does not take up its usual row.
        if(tipoUsername.equals("Cédula")){
            this.textCedula.setHeight(0);
            this.textCedula.setVisibility(View.INVISIBLE);
            this.spaceCedula.setVisibility(View.INVISIBLE);
        }else if(tipoUsername.equals("Teléfono")){
            this.textTelefono.setHeight(0);
            this.textTelefono.setVisibility(View.INVISIBLE);
            this.spaceTelefono.setVisibility(View.INVISIBLE);
        }

        this.textTelefono.setHint(R.string.telefono_registro);


    }



    /**
     * Opens on today's date with the activity as listener, so the result arrives in the Thai
     * onDateSet overload at the end of the class.
     */
    @NonNull
    private com.layernet.thaidatetimepicker.date.DatePickerDialog getDatePickerDialogThai() {
        final Calendar calendar = Calendar.getInstance();
        return com.layernet.thaidatetimepicker.date.DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(DatosAdicionales.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Formats the date like the custom picker (month + 1, no padding) and stores the same value
     * with its time set to midnight in selectedDate.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        final String mDate = String.format("%d/%d/%d", day, month + 1, year);
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        selectedDate = cal.getTime();
        textFechaNacimiento.setText(mDate);
    }

    /**
     * Parses login text such as "1991-01-05 00:00:00" and shows "5/1/1991". For "Tailandés", the
     * date goes through DateUtil.dateToBuddhist and the year shown is that result's year. If
     * parsing fails, the stack trace is printed and the field is left unchanged.
     */
    private void convertirMostrarFechaNacimiento(String fechaNacimiento){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();

        try {
            Date date = format.parse(fechaNacimiento);
            if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){
                DateTime dateB = DateUtil.dateToBuddhist(date);
                // Joda months are 1-based, Calendar months are 0-based
                cal.set(dateB.getYear(), dateB.getMonthOfYear() - 1, dateB.getDayOfMonth());
            }else{
                cal.setTime(date);
            }

            textFechaNacimiento.setText(String.format("%d/%d/%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same display logic as above for a Date that is already parsed. Any exception is printed and
     * the field stays as it was.
     */
    private void mostrarFechaNacimiento(Date fechaNacimiento){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            if(LoginInfoApp.getLoginInfo().idioma.equals("Tailandés")){
                DateTime dateB = DateUtil.dateToBuddhist(fechaNacimiento);
                // Joda months are 1-based, Calendar months are 0-based
                cal.set(dateB.getYear(), dateB.getMonthOfYear() - 1, dateB.getDayOfMonth());
            }else{
                cal.setTime(fechaNacimiento);
            }

            textFechaNacimiento.setText(String.format("%d/%d/%d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only when the login country equals "Chile". This decides both whether the insurer field
     * is shown and whether it is required.
     */
    private boolean isAseguradora(){
        return LoginInfoApp.getLoginInfo().pais.equals("Chile");
    }

    /**
     * Checks every field instead of stopping at the first error, so each bad field shows its
     * message. requestFocus runs in order, so focus ends on the last failing field, and the ID
     * field is checked after the phone.
     */
    boolean validarCampos(){
        boolean error = false;
        boolean valido = true;


        // For the date, only emptiness is checked here; the text is parsed later by
        // convertirFecha.
        if (textFechaNacimiento.getText().length() == 0){
            textFechaNacimiento.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        else{
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date now = cal.getTime();
        }
        if (!tipoUsername.equals("Teléfono")) {
            // The format check runs first. An empty phone then replaces that message with
            // "datosIncompletos", because setError on the same field overwrites it.
            if (!Texts.Phone.isValidSimple(textTelefono.getText().toString())) {
                textTelefono.requestFocus();
                textTelefono.setError(getText(R.string.telefono_adicionales));
                error = true;
            }

            if (textTelefono.getText().length() == 0) {
                textTelefono.requestFocus();
                textTelefono.setError(getText(R.string.datosIncompletos));
                error = true;
            }
        }
        // When the ID is requested, it must be non-empty and must match ValidationExpressionCedula
        // from login info.
        if (!tipoUsername.equals("Cédula")) {
            if (LoginInfoApp.getLoginInfo().PedirCedula) {
                if (textCedula.getText().length() == 0) {
                    textCedula.requestFocus();
                    textCedula.setError(getText(R.string.datosIncompletos));
                    error = true;
                }
            }
            if (LoginInfoApp.getLoginInfo().PedirCedula) {
                if (!Texts.CustomText.isValid(textCedula.getText().toString(), LoginInfoApp.getLoginInfo().ValidationExpressionCedula)) {
                    textCedula.requestFocus();
                    textCedula.setError(getText(R.string.datos_incorrectos));
                    error = true;
                }
            }
        }
        // In Chile an empty insurer is flagged; its value is not checked against the list.
        if (isAseguradora()){
            if (textAseguradora.getText().length() == 0) {
                textAseguradora.setError(getText(R.string.datosIncompletos));
                error = true;
            }
        }

        if (error){
            valido = false;
        }

        return valido;
    }

    /**
     * The ID and insurer are copied only when those fields apply. Otherwise they keep their
     * current values, which are empty after vaciarData.
     */
    public void llenarData(){
        this.fechaNac = this.textFechaNacimiento.getText().toString();
        this.telefono = this.textTelefono.getText().toString();

        if (LoginInfoApp.getLoginInfo().PedirCedula){
            this.cedula = this.textCedula.getText().toString();
        }

        if (isAseguradora()){
            this.aseguradora = this.textAseguradora.getText().toString();
        }
    }

    /**
     * Resets all four snapshot fields to empty strings. It runs in onCreate, after a failed check
     * and after a failed update.
     */
    public void vaciarData(){
        this.fechaNac = "";
        this.telefono = "";
        this.cedula = "";
        this.aseguradora = "";
    }

    /**
     * Shows the text in an information dialog titled with the notice label.
     */
    public  void mostrarMensaje(String mensaje){
        info  = new DialogInformation().newInstance();
        info.setTitulo(getString(R.string.labelaviso));
        info.setContent(mensaje);
        info.show(getFragmentManager(),"info");
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, and doInBackground sends the snapshot
     * fields. onPostExecute either finishes the activity or reports the server message.
     */
    public class UpdateDataAsyncTask extends AsyncTask<String, Void, Void> {
        Exception exception;
        ResultData resultData;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DatosAdicionales.this);
            progressDialog.setMessage(getString(R.string.espere));
            if(progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                if (isDependent){
                    // Dependents are updated by idDependent; the patient update uses the logged-in
                    // session.
                    resultData = VCHISuite.AutenticationSuite.updateDependent(idDependent,cedula, convertirFecha(fechaNac), telefono, aseguradora);

                }
                else{
                    resultData = VCHISuite.AutenticationSuite.updatePatient(cedula, convertirFecha(fechaNac), telefono, aseguradora);

                }
            } catch (Exception e) {
                // Any exception is logged and turned into a result with status "failed", so
                // onPostExecute takes the failure branch and shows resultData's message.
                exception = e;
                LogManager.Logger.logError("DatosAdicionales", e);
                if (resultData == null)
                    resultData = new ResultData();
                resultData.status = "failed";
            }
            return null;
        }

        /**
         * "dd/M/yyyy" also parses unpadded text such as "5/1/1991", because the field widths do
         * not limit parsing here. For "Tailandés", the parsed date is passed through
         * DateUtil.buddhistToDate. If parsing fails, the current date and time is returned.
         */
        private Date convertirFecha(String fecha) {

            Date convertedDate;
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy");
            convertedDate = new Date();
            try{
                convertedDate = dateFormat.parse(fecha);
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

            // On success the result code is RESULT_FIRST_USER and the activity finishes. On
            // failure the progress dialog is closed, the snapshot is cleared and the server
            // message is shown.
            if (resultData.isOk()){
                DatosAdicionales.this.setResult(RESULT_FIRST_USER);
                finish();
            }
            else{
                DatosAdicionales.this.progressDialog.dismiss();
                DatosAdicionales.this.vaciarData();
                mostrarMensaje(resultData.getMessage());
            }
        }
    }

    /**
     * Public with a View parameter, the signature Android uses for onClick handlers declared in
     * layouts. It cancels the same way as the close button.
     */
    public void cancelar(View view){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Same submit sequence as the continue button, but without setting the birthday alarm.
     */
    public void registrar(View view){
        if (validarCampos()){
            llenarData();
            if( updateData != null && updateData.getStatus() != AsyncTask.Status.FINISHED) {
                updateData.cancel(true);
            }
            updateData = new UpdateDataAsyncTask();
            updateData.execute();
        }else {
            vaciarData();
        }
    }

    /**
     * Uses the MaterialEditText's window token when one is given, otherwise the EditText's. Both
     * fields belong to this activity's window.
     */
    public void ocultarTeclado(MaterialEditText editText, EditText text){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }else{
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard and then runs the shared submit sequence. Both Enter listeners on the ID
     * field call it.
     */
    private void registrarUsuario(){
        ocultarTeclado(null, this.textTelefono);
        if (validarCampos()){
            llenarData();

            if( updateData != null && updateData.getStatus() != AsyncTask.Status.FINISHED) {
                updateData.cancel(true);
            }
            updateData = new UpdateDataAsyncTask();
            updateData.execute();
        }else{
            vaciarData();
        }

    }

    /**
     * The shown year is the picked year plus 543; for example 1991, month 0, day 5 is shown as
     * "5/1/2534". When the language is "Tailandés", convertirFecha later passes the parsed text
     * through buddhistToDate. selectedDate keeps the year exactly as the picker gave it.
     */
    @Override
    public void onDateSet(com.layernet.thaidatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        final String mDate = String.format("%d/%d/%d", dayOfMonth, monthOfYear + 1, year+543);
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        selectedDate = cal.getTime();
        textFechaNacimiento.setText(mDate);
    }
}
