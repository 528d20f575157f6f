/*
 * Lets a logged-in patient, or a dependent whose id arrives in the intent extras, request a
 * scheduled appointment by picking a desired day, a language, a phone number and, only when the
 * account country is "Estados Unidos", a state, and by ticking the terms checkbox. A menu action
 * runs validarCampos, builds a ProgramarCita from the form and the login info, copies it into a
 * Cita_Agendada__c inside a ValidarCitaProgramada, and sends that to the server in
 * ValidarCitaProgramadaAsyncTask. If the answer asks for a charge, the user confirms the amount, a
 * PagoCitaProgramada is stored in validate and a PayPalPaymentMC insert task starts. Otherwise a
 * notice leads back home. onDateSet fills selectedDate, which validarCampos and the request both
 * read. onActivityResult later routes request codes back into the shared paypalPago and validate.
 * onCreate must assign programar before InitControls, because the pickers, list dialogs and
 * progress dialogs are all built with it.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.PayPalPaymentMC;
import com.galviren.controls.ProgressDialog;
import com.galviren.controls.date.DatePickerDialog;
import com.galviren.controls.date.DatePickerStandar;
import com.galviren.controls.date.TimePickerStandard;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.CitaProgramadaResponse;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.domain.ResultData;
import com.galviren.library.domain.ValidarCitaProgramadaRespuesta;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.classes.Cita_Agendada__c;
import com.galviren.library.service.classes.PagoCitaProgramada;
import com.galviren.library.service.classes.ProgramarCita;
import com.galviren.library.service.classes.ValidarCitaProgramada;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.validators.Texts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements DatePickerDialog.OnDateSetListener so the date picker built in InitControls, and any
 * picker restored in onCreate, calls onDateSet on this instance.
 */
public class ProgramarCitaActivity extends KioskModeBaseActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * One fragment tag serves both to show the date picker and to look for an existing one, so a
     * second picker is not stacked on top and a restored picker can be found again.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    /**
     * Name of the private preferences file that onCreate reads for the "esMedipunto" flag and the
     * "idioma" string.
     */
    public static final String MY_PREFERENCES = "preferencesMedipunto";
    /**
     * Static, so it is shared by every instance of this activity. It is created when the user
     * accepts a charge, and onActivityResult and showMessagePayment later use it, so those paths
     * expect it to be set by then.
     */
    public static PayPalPaymentMC paypalPago;

    /**
     * Key under which the current date text is handed to the older-API DatePickerStandar through
     * its arguments bundle.
     */
    private static final String FECHA_NACIMIENTO_TAG = "fecha_de_nacimiento";

    /**
     * Handed to paypalPago when request code 3 comes back with RESULT_FIRST_USER, just before the
     * insert-payment task runs.
     */
    private PatientService patientServicePending = new PatientService();

    /**
     * Holds this from construction. programar, on the next line, is only assigned in onCreate, so
     * every picker, list and progress dialog that takes programar must be created after that
     * point.
     */
    ProgramarCitaActivity programarCitaActivity = this;
    ProgramarCitaActivity programar;
    /**
     * Payment record for the appointment, built when the user confirms the charge dialog. It is
     * then passed to the insert and update payment tasks and to validarPago.
     */
    PagoCitaProgramada validate;

    /**
     * Mirrors the terms checkbox through onCheckboxClicked. While it is false, validarCampos
     * reports an error and the submit path shows the terms notice.
     */
    boolean checked;
    TextView textoTerminos;

    MaterialEditText editTextFechaCita, editTextHoraCita, editTextTelefono;
    MaterialEditText editTextIdioma, editTextEstado;
    Toolbar toolbar;
    SharedPreferences sharedPref;
    private String idioma;

    /**
     * Read from preferences in onCreate and passed to insertProgrammedQuote by
     * ProgramarCitaAsyncTask.
     */
    Boolean isMedipunto = false;

    String [] estados, idiomas;

    /**
     * Amount, currency and product of the pending charge, copied from the server answer or the
     * request when the user accepts paying.
     */
    String monto, moneda,producto;

    SettingApp settings;

    /**
     * Midnight of the day chosen in onDateSet. The past-date check in validarCampos and the
     * Fecha_Deseada__c value both read it, rather than parsing the field text.
     */
    private Date selectedDate;
    /**
     * Taken from the "idDependiente" extra. If extras exist but lack that key, it keeps its
     * earlier value, which starts as null.
     */
    private String idDependiente;
    private Bundle extras;
    /**
     * Login-info language, set in InitControls. onDateSet reads it to choose the day/month order.
     */
    private String language;
    ImageView img;

    /**
     * Builds the text shown in the field with the day first when the language is "Español" and the
     * month first otherwise. For example, dayOfMonth 5 with monthOfYear 2 (zero-based, so March)
     * gives "5/3/" plus the year in Spanish and "3/5/" plus the year otherwise.
     */
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String mDate;
        if("Español".equals(language)) {
            mDate = String.format("%d/%d/%d", dayOfMonth, (monthOfYear + 1), year);
        }
        else {
            mDate = String.format("%d/%d/%d", (monthOfYear + 1), dayOfMonth, year);
        }

        // Starts from now and overwrites year, month and day with the picked values. The time is
        // then zeroed so that picking today compares equal, not earlier, to today's midnight in
        // validarCampos.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        //to get the date from midnight!
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        selectedDate = cal.getTime();

        editTextFechaCita.setText(mDate);
        editTextHoraCita.requestFocus();
    }

    /**
     * Routes results by request code. Code 1 hands the result to paypalPago.validarPago together
     * with validate. Code 2 with RESULT_FIRST_USER goes home. Code 3 with RESULT_FIRST_USER
     * attaches patientServicePending and starts an INSERTAR payment task. Every other code or
     * result is ignored. Codes 1 and 3 use paypalPago and validate, so they expect the charge flow
     * to have set both.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1){
            paypalPago.validarPago(requestCode, resultCode, data, validate);
        }
        else if (requestCode == 2){
            switch (resultCode) {
                case RESULT_FIRST_USER:
                    showHome();
                    break;
            }
        }
        else if(requestCode == 3){
            switch (resultCode) {
                case RESULT_FIRST_USER:
                    paypalPago.setPacienteACita(patientServicePending);
                    PayPalPaymentMC.InsertaActualizaPagoCitaProgramada insertarPago =
                            new PayPalPaymentMC.InsertaActualizaPagoCitaProgramada(
                                    getApplicationContext(), PayPalPaymentMC.PagoServicio.INSERTAR,validate);
                    // Unlike the other insert calls here, this task is given the application
                    // context and also has showWithActivity switched on next to the activity
                    // reference.
                    insertarPago.showWithActivity = true;
                    insertarPago.activity = this;
                    insertarPago.execute("");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens HomeActivity and finishes this screen, so Back does not return to the form.
     */
    public void showHome() {
        Intent mainIntent = new Intent(this, HomeActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Returns its argument unchanged, so the dates sent are exactly what sdfWs produced.
     */
    private String formatDate (String dateOld){
        return dateOld;
    }



    /**
     * Starts an ACTUALIZAR payment task with the processing label, the amount, the currency and
     * four empty strings, then sets the item and calls Cobrar. AsyncTask.execute returns at once,
     * so Cobrar runs without waiting for the update task to finish.
     */
    public void showMessagePayment(String mensaje, String monto, String moneda, String producto){

        PayPalPaymentMC.InsertaActualizaPagoCitaProgramada insertaActualizaPago =
                new PayPalPaymentMC.InsertaActualizaPagoCitaProgramada(programarCitaActivity,
                        PayPalPaymentMC.PagoServicio.ACTUALIZAR,validate);
        insertaActualizaPago.activity = this;
        insertaActualizaPago.execute(this.getString(R.string.paymentUpdateProcess),monto,moneda,"","","","");
        paypalPago.setArticuloACobrar(monto,moneda,producto);
        paypalPago.Cobrar();

        LogManager.Logger.sendLogScreen("PayPal");
        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Acepto");
    }
    /**
     * Returns true when anything is wrong, so callers proceed on false. Every check runs instead
     * of stopping at the first failure, so each bad field gets its own error message at once. The
     * terms check sets no message here; onOptionsItemSelected shows the terms notice instead.
     */
    private boolean validarCampos() {

        boolean error = false;

        if (editTextIdioma.getText().length() == 0) {
            editTextIdioma.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        // The state is required only for the exact country string "Estados Unidos", the same rule
        // that hides the field in InitControls and fills Region__c.
        if(LoginInfoApp.getLoginInfo().pais.equals("Estados Unidos")) {
            if (editTextEstado.getText().length() == 0) {
                editTextEstado.setError(getText(R.string.datosIncompletos));
                error = true;
            }
        }

        if (editTextFechaCita.getText().length() == 0) {
            editTextFechaCita.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        else {
            // Setting the calendar's fields to their own current values leaves today's date, and
            // zeroing the time gives today's midnight. A selectedDate of today passes the check,
            // and yesterday fails with fechaErronea.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DATE));
            //to get the date from midnight!
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Date currentDate = cal.getTime();

            if(selectedDate.before(currentDate)) {
                editTextFechaCita.setError(getText(R.string.fechaErronea));
                error = true;
            }
        }

        // The format check runs before the emptiness check. When both fail, the emptiness message
        // is the one set last.
        if (!Texts.Phone.isValidSimple(editTextTelefono.getText().toString())) {
            editTextTelefono.requestFocus();
            editTextTelefono.setError(getText(R.string.telefono_adicionales));
            error = true;
        }

        if (editTextTelefono.getText().length() == 0) {
            editTextTelefono.requestFocus();
            editTextTelefono.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        // An unticked terms box fails validation without marking any field.
        if (checked == false) {
            error = true;
        }

        return error;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items have no case of their own in onOptionsItemSelected, so any of them
        // starts the submit path.
        getMenuInflater().inflate(R.menu.menuactionregistro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up button goes home. Every other item id falls through to default, which validates
        // and submits the form.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(this.getApplicationContext(), HomeActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            default:

                if (validarCampos() == false) {

                    // Whenever extras are present, the appointment is for the dependent, even if
                    // the key is missing. Otherwise it is for the logged-in patient.
                    ProgramarCita programarCita = new ProgramarCita();
                    if (extras != null) {
                        if (extras.containsKey("idDependiente")) {
                            idDependiente = extras.getString("idDependiente");
                        }
                        programarCita.Paciente__c = idDependiente;
                    } else
                        programarCita.Paciente__c = LoginInfoApp.getLoginInfo().idPaciente;

                    // The service, country, price, currency, survey and terms id come from the
                    // login info. Only the language, phone, state and desired date come from the
                    // form.
                    programarCita.Servicio__c = LoginInfoApp.getLoginInfo().idServicio;
                    programarCita.Correo_Inicial_After_Update__c = true;
                    programarCita.Pais__c = LoginInfoApp.getLoginInfo().pais;

                    if(LoginInfoApp.getLoginInfo().pais.equals("Estados Unidos"))
                        programarCita.Region__c = editTextEstado.getText().toString();
                    
                    programarCita.Precio_Cita__c = LoginInfoApp.getLoginInfo().precioCitasAdicionales;
                    programarCita.Moneda__c = LoginInfoApp.getLoginInfo().moneda;
                    // New requests always start in this status.
                    programarCita.Status__c = "Esperando confirmación";

                    Calendar c1 = Calendar.getInstance();
                    // Formats the moment the user accepted the terms using the device's default
                    // time zone. The pattern yields text like 14:30:00-0600 after the 'T', with
                    // the offset in RFC 822 form.
                    SimpleDateFormat sdfWs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
                    String strDateWs = sdfWs.format(c1.getTime());

                    programarCita.Encuesta__c = LoginInfoApp.getLoginInfo().encuesta;
                    programarCita.Fecha_Aceptacion_Terminos__c = formatDate(strDateWs);
                    programarCita.Terminos_Servicio__c = LoginInfoApp.getLoginInfo().idTerminos;
                    programarCita.Preferencia_de_Idioma__c = editTextIdioma.getText().toString();
                    programarCita.Telefono__c = editTextTelefono.getText().toString();
                    // The desired date is the day onDateSet picked; the field's text is day/month
                    // in Spanish, which Date would read as month/day.
                    strDateWs = sdfWs.format(selectedDate);
                    programarCita.Fecha_Deseada__c = formatDate(strDateWs);
                    programarCita.Especialidad__c = Configuration.Connection.getEspecialista();
                    // Any positive price marks the appointment unpaid. A price of zero or below
                    // marks it paid.
                    if (LoginInfoApp.getLoginInfo().precioCitasAdicionales > 0) {
                        programarCita.Pagada__c = false;
                    }else {
                        programarCita.Pagada__c = true;
                    }

                    // The server validation receives a Cita_Agendada__c copied field by field from
                    // programarCita, so a field added to the request must also be copied here to
                    // reach the server.
                    ValidarCitaProgramada validarCitaProgramada = new ValidarCitaProgramada();
                    Cita_Agendada__c cita = new Cita_Agendada__c();
                    cita.Paciente__c = programarCita.Paciente__c;
                    cita.Servicio__c = programarCita.Servicio__c;
                    cita.Correo_Inicial_After_Update__c = programarCita.Correo_Inicial_After_Update__c;
                    cita.Pais__c = programarCita.Pais__c;
                    cita.Region__c = programarCita.Region__c;
                    cita.Precio_Cita__c = programarCita.Precio_Cita__c;
                    cita.Moneda__c = programarCita.Moneda__c;
                    cita.Status__c = programarCita.Status__c;
                    cita.Fecha_Aceptacion_Terminos__c = programarCita.Fecha_Aceptacion_Terminos__c;
                    cita.Terminos_Servicio__c = programarCita.Terminos_Servicio__c;
                    cita.Preferencia_de_Idioma__c = programarCita.Preferencia_de_Idioma__c;
                    cita.Telefono__c = programarCita.Telefono__c;
                    cita.Fecha_Deseada__c = programarCita.Fecha_Deseada__c;
                    cita.Especialidad__c = programarCita.Especialidad__c;
                    cita.Pagada__c = programarCita.Pagada__c;
                    cita.Encuesta__c = programarCita.Encuesta__c;
                    cita.Device_Token__c = programarCita.Device_Token__c;
                    // The validation carries both the patient the appointment is for and the
                    // logged-in user. Without extras, both are the logged-in patient's id.
                    if (extras != null) {
                        if (extras.containsKey("idDependiente")) {
                            idDependiente = extras.getString("idDependiente");
                        }
                        validarCitaProgramada.idpaciente_cita = idDependiente;
                        validarCitaProgramada.idpaciente_user = LoginInfoApp.getLoginInfo().idPaciente;
                    } else{
                        validarCitaProgramada.idpaciente_cita = LoginInfoApp.getLoginInfo().idPaciente;
                        validarCitaProgramada.idpaciente_user = LoginInfoApp.getLoginInfo().idPaciente;
                    }
                    validarCitaProgramada.nCitaA = cita;
                    validarCitaProgramada.idservicio = LoginInfoApp.getLoginInfo().idServicio;
                    validarCitaProgramada.movil = true;
                    validarCitaProgramada.pais =programarCita.Pais__c;
                    // Only validation starts here. Payment or confirmation follows from its result
                    // in ValidarCitaProgramadaAsyncTask.
                    new ValidarCitaProgramadaAsyncTask(validarCitaProgramada).execute();

                } else {
                    // Reached when validation fails. The notice about accepting the terms is shown
                    // only while the box is unticked, so other field errors alone produce just the
                    // inline messages.
                    final DialogInformation msjInfo3 = new DialogInformation().newInstance();
                    msjInfo3.setTitulo(getString(R.string.labelaviso));
                    msjInfo3.setTextOkButton(getString(R.string.continuar));
                    msjInfo3.setContent(getString(R.string.aceptar_terminos_evisit));

                    msjInfo3.setDialogInformationListener(new DialogInformation.DialogInformationListener() {

                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            msjInfo3.dismiss();
                        }
                    });

                    if (checked != true)
                        msjInfo3.show(getFragmentManager(), "info");
                }
        }
        // Returns true for every item, marking the selection as handled.
        return true;
    }

    public void onCheckboxClicked(View view) {
        // Stores the checkbox's new state after each click. validarCampos and the submit path read
        // it.
        checked = ((CheckBox) view).isChecked();
    }

    /**
     * Builds the form's controls and listeners. It depends on programar and the login info, both
     * checked or set earlier in onCreate.
     */
    private void InitControls() {

        Calendar calendar = Calendar.getInstance();
        // The newer picker starts on today's date and reports to programar through onDateSet.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(programar, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);

        editTextTelefono = (MaterialEditText) findViewById(R.id.editTextTelefono);
        editTextFechaCita = (MaterialEditText) findViewById(R.id.editTextFechaCita);
        editTextHoraCita = (MaterialEditText) findViewById(R.id.editTextHoraCita);

        // The hour field stays hidden, so the form collects only a day.
        editTextHoraCita.setVisibility(View.GONE);

        editTextIdioma = (MaterialEditText) findViewById(R.id.editTextIdioma);
        editTextEstado = (MaterialEditText) findViewById(R.id.editTextEstado);
        estados = getResources().getStringArray(R.array.estados);
        idiomas = getResources().getStringArray(R.array.idiomas);
        textoTerminos = (TextView) findViewById(R.id.text_id);

        final DatePickerStandar datePickerStandar;
        datePickerStandar = new DatePickerStandar();
        // The older-API picker is seeded with the field text as it is at setup, then refreshed
        // through args each time it opens.
        final DatePickerStandar datePicker = datePickerStandar.newInstance(programar, editTextFechaCita.getText().toString());
        datePicker.esCitaProgramada = true;
        
        final TimePickerStandard timePickerStandar;
        timePickerStandar = new TimePickerStandard();
        final TimePickerStandard timePicker = timePickerStandar.newInstance(programar, editTextFechaCita.getText().toString());

        final Bundle args = new Bundle();

        // The terms link opens TerminosActivity with ocultarBotones set, using new-task and
        // clear-top flags.
        textoTerminos.setOnClickListener (new View.OnClickListener (){
            public void onClick (View v){
                final Intent mainIntent = new Intent(ProgramarCitaActivity.this, TerminosActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra("ocultarBotones",true);
                startActivity(mainIntent);
            }
        });

        // A click and a gain of focus both open the picker through the same branch logic, because
        // either can be the first touch on the field.
        editTextFechaCita.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Above KitKat it uses DatePickerDialog, whose answer goes to onDateSet. Otherwise
                // it uses DatePickerStandar, whose listener writes only the returned text into the
                // field.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {

                    // Limits the years to the current one and the next. For a current year Y, only
                    // Y and Y+1 can be chosen.
                    datePickerDialog.setYearRange(calendar.get(Calendar.YEAR),calendar.get(Calendar.YEAR) + 1);
                    datePickerDialog.setCloseOnSingleTapDay(false);
                    final DatePickerDialog dpd = (DatePickerDialog) getFragmentManager()
                            .findFragmentByTag(DATEPICKER_TAG);
                    // The tag lookup keeps a click that follows a focus change from opening a
                    // second copy.
                    if (dpd == null) {
                        datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                    }
                } else {

                    // Passes the current text under FECHA_NACIMIENTO_TAG, then installs a listener
                    // that writes the chosen text and moves focus to the phone field.
                    String fecha = editTextFechaCita.getText().toString();
                    args.putString(FECHA_NACIMIENTO_TAG, fecha);
                    datePicker.setArguments(args);
                    datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {

                        @Override
                        public void dateDialogPickerDateSet(String date) {
                            editTextFechaCita.setText(date);
                            editTextTelefono.requestFocus();
                        }
                    });

                    // isAdded keeps the same fragment instance from being shown twice.
                    if (datePicker.isAdded() == false) {
                        datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                    }
                }
            }
        });

        // Same as the click handler, triggered only when the field gains focus.
        editTextFechaCita.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {

                        datePickerDialog.setYearRange(calendar.get(Calendar.YEAR),calendar.get(Calendar.YEAR) + 1);
                        datePickerDialog.setCloseOnSingleTapDay(false);
                        final DatePickerDialog dpd = (DatePickerDialog) getFragmentManager()
                                .findFragmentByTag(DATEPICKER_TAG);
                        if (dpd == null) {
                            datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
                        }
                    } else {

                        String fecha = editTextFechaCita.getText().toString();
                        args.putString(FECHA_NACIMIENTO_TAG, fecha);
                        datePicker.setArguments(args);
                        datePicker.setDatePickerDialogListener(new DatePickerStandar.DatePickerListener() {

                            @Override
                            public void dateDialogPickerDateSet(String date) {
                                editTextFechaCita.setText(date);
                                editTextTelefono.requestFocus();
                            }
                        });

                        if (datePicker.isAdded() == false) {
                            datePicker.show(getFragmentManager(), DATEPICKER_TAG);
                        }
                    }
                }
            }
        });

        editTextIdioma.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the idiomas resource array and writes the chosen entry into the field. The
                // focus variant below also moves on to the state field.
                final ListSelectorDialog idioma = ListSelectorDialog.newInstance(programar, getString(R.string.idioma),idiomas);
                idioma.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {

                    @Override
                    public void setItemSelected(String item) {
                        editTextIdioma.setText(item);
                    }
                });

                idioma.show(getFragmentManager(), "idioma");

            }
        });

        editTextIdioma.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    final ListSelectorDialog idioma = ListSelectorDialog.newInstance(programar, getString(R.string.idioma),idiomas);
                    idioma.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {

                        @Override
                        public void setItemSelected(String item) {
                            editTextIdioma.setText(item);
                            editTextEstado.requestFocus();
                        }
                    });

                    idioma.show(getFragmentManager(), "idioma");
                }
            }
        });

        editTextEstado.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shows the estados resource array, and the click and focus variants behave the
                // same.
                final ListSelectorDialog estado = ListSelectorDialog.newInstance(programar, getString(R.string.estado),estados);
                estado.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {

                    @Override
                    public void setItemSelected(String item) {
                        editTextEstado.setText(item);
                    }
                });

                estado.show(getFragmentManager(), "estado");

            }
        });

        editTextEstado.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    final ListSelectorDialog estado = ListSelectorDialog.newInstance(programar, getString(R.string.estado),estados);
                    estado.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {

                        @Override
                        public void setItemSelected(String item) {
                            editTextEstado.setText(item);
                        }
                    });

                    estado.show(getFragmentManager(), "estado");
                }
            }
        });

        // The state field is hidden for any country other than "Estados Unidos", matching the
        // validation rule.
        if(!LoginInfoApp.getLoginInfo().pais.equals("Estados Unidos"))
            editTextEstado.setVisibility(View.GONE);

        // Prefills the phone from the login info when one is stored.
        if(LoginInfoApp.getLoginInfo().telefono != null)
            editTextTelefono.setText(LoginInfoApp.getLoginInfo().telefono);

        //Set Idiom by default
        if (LoginInfoApp.getLoginInfo().idioma != null) {
            // Sets language for onDateSet and maps the stored value to a label: "Inglés" shows
            // "English", "Español" stays "Español", and any other value leaves idiomaMostrar null.
            // When the login idioma is null, language stays null and onDateSet puts the month
            // first.
            language = LoginInfoApp.getLoginInfo().idioma;
            String idiomaMostrar = null;
            switch (language) {
                case "Inglés":
                    idiomaMostrar = "English";
                    break;
                case "Español":
                    idiomaMostrar = "Español";
                    break;
                default:
                    break;
            }
            editTextIdioma.setText(idiomaMostrar);
        }
    }

    /**
     * Calls methods on the support action bar directly, so onCreate installs the toolbar first.
     * The title is shown only for a non-empty string, and mostrarHome toggles the Up button.
     */
    public void setActionBar(String titulo, Boolean mostrarHome) {

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);
        actionBar.setDisplayShowTitleEnabled(titulo.length() > 0 ? true : false);

        // Set the title
        if (titulo.length() > 0) {
            actionBar.setTitle(titulo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences and programar first, then the login check, which redirects to
        // LoginPacienteActivity and returns early when there is no session, then extras, locale,
        // picker rewiring, toolbar and finally InitControls.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programar_cita_activity);

        settings = new SettingApp();
        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        isMedipunto = sharedPref.getBoolean("esMedipunto", false);
        this.idioma = sharedPref.getString("idioma", "");
        programar = this;


        if (LoginInfoApp.getLoginInfo() == null) {
            Intent intent = new Intent(this,LoginPacienteActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        extras = getIntent().getExtras();

        // The locale of the application resources changes only when the stored "idioma" preference
        // is non-empty. The new locale comes from settings.getAppLanguage(), not from that
        // preference.
        if (!this.idioma.equals("")) {
            Resources res = getApplicationContext().getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }

        // After recreation, a date picker restored by the fragment manager is pointed back at this
        // new instance, so its onDateSet still fills this form.
        if (savedInstanceState != null) {
            DatePickerDialog dpd = (DatePickerDialog) getFragmentManager()
                    .findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }
        }

        // Obtain the toolbar from layout
        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
        if (toolbar != null) {

            // Set the toolbar as the activity's app bar (i.e ActionBar)
            setSupportActionBar(toolbar);
        }

        // Set up the ActionBar 
        setActionBar(getString(R.string.labeltituloprogramarcita), true);

        InitControls();
    }

    /**
     * Shows a progress dialog on the UI thread, calls validateProgrammedQuote in the background,
     * then on the UI thread either offers the charge or confirms the request.
     */
    public class ValidarCitaProgramadaAsyncTask extends AsyncTask<String, Void, Void> {
        ValidarCitaProgramada pc;
        ProgressDialog progress;
        Context contexto;
        ResultData resultado;
        public ValidarCitaProgramadaAsyncTask(ValidarCitaProgramada programarCita) {
            pc = programarCita;
        }
        @Override
        protected void onPreExecute() {
            //show progress dialog
            if (programar != null) {
                this.progress = new ProgressDialog(programar);
                this.progress.setMessage(getString(R.string.espere));
                if (this.progress != null)
                    this.progress.show();
            }
        }
        @Override
        protected Void doInBackground(String... params) {

            try {
                // Any exception is logged and turned into a ResultData with status "failed", so
                // onPostExecute always has a result to check.
                resultado = VCHISuite.QuoteSuite.validateProgrammedQuote(pc);
            } catch (Exception e) {

                LogManager.Logger.logError("Registro",e);
                if (resultado == null)
                    resultado = new ResultData();
                resultado.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Dismiss progress dialog
            if (this.progress.isShowing()) {
                this.progress.dismiss();
                this.progress.hide();
            }

            // Only successful results are acted on. A failed call just closes the progress dialog.
            if (resultado.isOk()) {
                final ValidarCitaProgramadaRespuesta validarCitaProgramadaRespuesta = (ValidarCitaProgramadaRespuesta)resultado.getData();

                // Muestra mensaje de confirmación
                if(validarCitaProgramadaRespuesta.Cobrar){
                    final DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setCancelOkButtons();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setTextOkButton(getString(R.string.continuar));
                    String mensaje = getString(R.string.costo_cita_programada);
                    mensaje = mensaje.replace("XXX", validarCitaProgramadaRespuesta.Monto + validarCitaProgramadaRespuesta.Moneda);
                    msjInfo.setContent(mensaje);
                    Bundle args = new Bundle();
                    args.putString("IdFilaPaciente", "");
                    msjInfo.setArguments(args);
                    msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            // On OK, the answer's amount, currency, original values, rate, product
                            // and appointment id go into validate and the activity fields.
                            // PayPalPaymentMC is then created for the main patient and the
                            // INSERTAR task starts. Cancel only closes the dialog.
                            if (type) {
                                msjInfo.dismiss();
                                
                                monto = String.valueOf(validarCitaProgramadaRespuesta.Monto);
                                moneda = validarCitaProgramadaRespuesta.Moneda;
                                producto = validarCitaProgramadaRespuesta.Producto;

                                validate = new PagoCitaProgramada();
                                validate.setMoneda(validarCitaProgramadaRespuesta.Moneda);
                                validate.setMonedaOriginal(validarCitaProgramadaRespuesta.MonedaOriginal);
                                validate.setMontoOriginal(validarCitaProgramadaRespuesta.MontoOriginal);
                                validate.setMonto(String.valueOf(validarCitaProgramadaRespuesta.Monto));
                                validate.setTasa(validarCitaProgramadaRespuesta.Tasa);
                                validate.setProducto(producto);
                                validate.setIdCita(validarCitaProgramadaRespuesta.IdCitaProgramada);

                                paypalPago = new PayPalPaymentMC(ProgramarCitaActivity.this);
                                paypalPago.setArticuloACobrar(monto, moneda, producto);
                                paypalPago.setPacienteACita(new PatientService().getMainPatient());

                                PayPalPaymentMC.InsertaActualizaPagoCitaProgramada insertarPago =
                                        new PayPalPaymentMC.InsertaActualizaPagoCitaProgramada(
                                                ProgramarCitaActivity.this, PayPalPaymentMC.PagoServicio.INSERTAR,validate);
                                insertarPago.activity = ProgramarCitaActivity.this;
                                insertarPago.execute("");
                            } else {
                                msjInfo.dismiss();
                            }
                        }
                    });
                    msjInfo.show(getFragmentManager(), "info");
                }
                else {
                    final DialogInformation msjInfo = new DialogInformation().newInstance();
                    msjInfo.setTitulo(getString(R.string.labelaviso));
                    msjInfo.setTextOkButton(getString(R.string.ok_button));
                    String mensaje = getString(R.string.texto_mensaje_cita_validad_sin_pago);
                    msjInfo.setContent(mensaje);
                    msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            if (type) {
                                msjInfo.dismiss();
                                Intent intent = new Intent(ProgramarCitaActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    msjInfo.show(getFragmentManager(), "info");
                }
            }
        }
    }
        
    /**
     * Inserts the appointment directly with insertProgrammedQuote, passing isMedipunto. It uses
     * the same progress and failure handling as the validation task, and then chooses between the
     * cost dialog and a confirmation based on the request's price.
     */
    public class ProgramarCitaAsyncTask extends AsyncTask<String, Void, Void> {
        ProgramarCita pc;
        ProgressDialog progress;
        Context contexto;
        ResultData resultado;
        public ProgramarCitaAsyncTask(ProgramarCita programarCita) {
        	pc = programarCita;
        }
        @Override
        protected void onPreExecute() {
        	//show progress dialog
            if (programar != null) {
                this.progress = new ProgressDialog(programar);
                this.progress.setMessage(getString(R.string.espere));
                if (this.progress != null)
                    this.progress.show();
            }
        }
        @Override
        protected Void doInBackground(String... params) {

            try {
                // Failures are logged and marked "failed" in the same way as in the validation
                // task.
                resultado = VCHISuite.QuoteSuite.insertProgrammedQuote(pc, isMedipunto);
            } catch (Exception e) {

                LogManager.Logger.logError("Registro",e);
                if (resultado == null)
                    resultado = new ResultData();
                resultado.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Dismiss progress dialog
        	if (this.progress.isShowing()) {
        		this.progress.dismiss();
        		this.progress.hide();
        	}

            if (resultado.isOk()) {

                //Muestra mensaje de confirmación
                final DialogInformation msjInfo = new DialogInformation().newInstance();
                msjInfo.setCancelOkButtons();
                msjInfo.setTitulo(getString(R.string.labelaviso));
                msjInfo.setTextOkButton(getString(R.string.continuar));
                String mensaje = getString(R.string.costo_cita_programada);
                // The cost text joins the request's own price and currency in place of "XXX".
                mensaje = mensaje.replace("XXX", pc.Precio_Cita__c + pc.Moneda__c);
                msjInfo.setContent(mensaje);
                Bundle args = new Bundle();
                args.putString("IdFilaPaciente", "");
                msjInfo.setArguments(args);
                msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener()
                {
                    @Override
                    public void setDialogOnClickListener(boolean type) {
                        if (type) {
                            msjInfo.dismiss();

                            // For a positive price, the payment record uses the request's price as
                            // both current and original amount, the same currency, rate 0 and the
                            // id from the CitaProgramadaResponse. The product is "Consulta" when
                            // scheduled appointments are transferable and "Consulta No
                            // Transferible" otherwise.
                            if(pc.Precio_Cita__c > 0){

                                monto = String.valueOf(pc.Precio_Cita__c);
                                moneda = pc.Moneda__c;

                                if(LoginInfoApp.getLoginInfo().CitasProgramadasTransferibles)
                                    producto = "Consulta";
                                else
                                    producto = "Consulta No Transferible";

                                validate = new PagoCitaProgramada();
                                validate.setMoneda(moneda);
                                validate.setMonedaOriginal(moneda);
                                validate.setMontoOriginal(pc.Precio_Cita__c);
                                validate.setMonto(String.valueOf(pc.Precio_Cita__c));
                                validate.setTasa(0);
                                validate.setProducto(producto);
                                validate.setIdCita(((CitaProgramadaResponse)resultado.getData()).id);

                                paypalPago = new PayPalPaymentMC(ProgramarCitaActivity.this);
                                paypalPago.setPacienteACita(new PatientService().getMainPatient());

                                PayPalPaymentMC.InsertaActualizaPagoCitaProgramada insertarPago =
                                        new PayPalPaymentMC.InsertaActualizaPagoCitaProgramada(
                                                ProgramarCitaActivity.this, PayPalPaymentMC.PagoServicio.INSERTAR,validate);
                                insertarPago.activity = ProgramarCitaActivity.this;
                                insertarPago.execute("");
                            }
                            else{

                                Intent intent = new Intent(ProgramarCitaActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            msjInfo.dismiss();
                        }
                    }
                });

                // A positive price shows the cost dialog. Any other price shows the confirmation,
                // whose OK returns to HomeActivity.
                if(pc.Precio_Cita__c > 0)
                    msjInfo.show(getFragmentManager(), "info");
                else{
                    final DialogInformation msjInfo2 = new DialogInformation().newInstance();
                    msjInfo2.setTextOkButton(getString(R.string.done_label));
                    msjInfo2.setTitulo(getString(R.string.labelaviso));

                    //Obtiene la cadena del recurso
                    String mensaje2 = getString(R.string.confirmar_cita_programada);
                    msjInfo2.setContent(mensaje2);
                    msjInfo2.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
                        @Override
                        public void setDialogOnClickListener(boolean type) {
                            if (type) {
                                msjInfo2.dismiss();
                                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                msjInfo2.dismiss();
                            }
                        }
                    });

                    msjInfo2.show(getFragmentManager(), "info");
                }
            }
        }
    }
    
}
