/*
 * Runs a patient sign-up screen. onCreate reads kiosk settings from shared preferences, then picks
 * the layout, orientation, locale, password input style and the kind of identifier the user types
 * (email, phone or ID number). Each onResume starts PaisesAsyncTask to load the country list; only
 * when that succeeds does InitControls bind the form fields and their picker dialogs. A
 * registration attempt validates every field with validarCampos, copies the values with
 * llenarData, and sends them in a fixed argument order to RegistroAsyncTask. On success it stores
 * the last user and the server's language, and may open the terms screen. The static
 * isActivityActive flag keeps late task callbacks from showing dialogs once the screen is paused.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.fragments.RegistroPacienteFragment;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.CountryListApp;
import com.galviren.library.domain.LoginInfo;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.ListData;
import com.galviren.library.store.setting.SettingApp;
import com.galviren.utilities.validators.Texts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistroActivity extends KioskModeBaseActivity {
    /**
     * Static, so every instance shares it; set in onCreate and onResume, cleared in onPause and
     * onDestroy, and read by both async tasks before touching the UI.
     */
    public static boolean isActivityActive = false;

    String nombre;
    String apellido;
    String sexo;
    String pais;
    String password;
    String email;
    String userOptionalEmail;
    String[] paises;
    /**
     * Raw, unhashed password text, filled by llenarData. RegistroAsyncTask blanks it before
     * sending unless mantenerCopiaPassword is set.
     */
    String copiaPassword = "";
    /**
     * Copied from the MantenerCopiaPassword preference in onCreate; decides whether copiaPassword
     * reaches the server calls.
     */
    private boolean mantenerCopiaPassword = false;

    MaterialEditText editTextNombre;
    MaterialEditText editTextApellido;
    MaterialEditText  editTextClave;
    MaterialEditText editTextConfirmarClave;
    MaterialEditText  editTextSexo;
    MaterialEditText editTextPais;
    MaterialEditText editTextEmailPaciente;
    MaterialEditText editTextEmailOptional;
    Toolbar toolbar;
    RegistroAsyncTask registrar;
    PaisesAsyncTask consultaPaisesAsyncTask;

    public DialogInformation info;
    String[] sexoPersona;
    private SettingApp settings;
    Context context;
    public ProgressDialog progressDialog;
    /**
     * Name of the preferences file that holds every kiosk setting read here and the language
     * written back after sign-up.
     */
    public static final String MY_PREFERENCES = "preferencesMedipunto";
    SharedPreferences sharedPref;
    private boolean mediPunto;
    private String orientacion;
    private String idioma;
    private String inicialesPais;
    private boolean passwordNumerico;
    private int maxLengthCedula;
    /**
     * Identifier kind from the TipoUsername preference: "Email", "Teléfono", "Cédula" or empty.
     * Empty is treated like "Email" in validation and hints.
     */
    private String tipoUsername;
    private String labelCedula;
    private String validationExpressionCedula;
    ImageView img;

    View fragmentView;


    /**
     * Only the three exact values change the hint; any other value leaves the layout's own hint.
     * For "Cédula" the caller passes the LabelCedula preference as the hint text.
     */
    private void setCustomHint(String hintCase, String textCedula) {
        editTextEmailPaciente = (MaterialEditText) findViewById(R.id.email);

        switch(hintCase) {
            case "Email":
                editTextEmailPaciente.setHint(getResources().getString(R.string.email));
                break;
            case "Teléfono":
                editTextEmailPaciente.setHint(getResources().getString(R.string.telefono_registro));
                break;
            case "Cédula":
                editTextEmailPaciente.setHint(textCedula);
                break;
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityActive = true;
        settings = new SettingApp();
        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        mediPunto = sharedPref.getBoolean("esMedipunto", false);
        // Only checked for emptiness below; the locale itself comes from SettingApp.
        idioma = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).getString("idioma","");
        orientacion = sharedPref.getString("orientacion","");
        inicialesPais = sharedPref.getString("InicialesPais","");
        passwordNumerico = sharedPref.getBoolean("PasswordNumerico",false);
        maxLengthCedula =sharedPref.getInt("MaxLengthCedula", 0);
        tipoUsername = sharedPref.getString("TipoUsername", "");
        labelCedula = sharedPref.getString("LabelCedula", "");
        validationExpressionCedula = sharedPref.getString("ValidationExpressionCedula", "");
        mantenerCopiaPassword = sharedPref.getBoolean("MantenerCopiaPassword",false);


        // Any value other than exactly "Horizontal", including the empty default, locks the screen
        // to portrait.
        if (orientacion.equals("Horizontal"))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }


        // The new locale is built from settings.getAppLanguage(), not from idioma; the preference
        // only decides whether the update runs.
        if (!idioma.equals(""))
        {
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();

            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);
        }


        // The two branches differ in layout and in the up button: the medipunto layout shows no
        // home arrow, so leaving goes through cancelar or back.
        if (mediPunto)
        {
            setContentView(R.layout.registro_paciente_activity_medipunto);

            toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
            // setActionBar and setActionBarMedipunto call getSupportActionBar, so they rely on
            // this toolbar being installed when the layout has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            setActionBarMedipunto(getString(R.string.labeltituloregistro), false);
        }
        else
        {
            setContentView(R.layout.registro_paciente_activity);

            toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            setActionBar(getString(R.string.labeltituloregistro),true);
        }

        // Numeric mode makes both password fields digits-only, masks them, and caps them at 6
        // characters. validarCampos then requires exactly 6 digits.
        if (passwordNumerico)
        {
            MaterialEditText clave = (MaterialEditText) findViewById(R.id.clave);
            MaterialEditText confirmarClave = (MaterialEditText) findViewById(R.id.confirmarClave);

            clave.setInputType(InputType.TYPE_CLASS_NUMBER);
            clave.setTransformationMethod(PasswordTransformationMethod.getInstance());
            clave.setMaxCharacters(6);

            confirmarClave.setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmarClave.setMaxCharacters(6);
            confirmarClave.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Phone and ID-number users also get the optional email2 field, shown and sized to its
        // content. The spacer above it is set to 30 pixels, since layout params are in pixels.
        if (tipoUsername.equals("Teléfono") || tipoUsername.equals("Cédula")) {
            Space space = (Space) findViewById(R.id.spaceSpinner23);
            space.getLayoutParams().height = 30;
            space.requestLayout();

            MaterialEditText emailText = (MaterialEditText) findViewById(R.id.email2);
            emailText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            emailText.setVisibility(View.VISIBLE);
            emailText.requestLayout();
        }

        if (!tipoUsername.equals("")) {
            setCustomHint(tipoUsername, labelCedula);
        }

        context = getApplicationContext();
        getIntent().getExtras();

        // Reports this screen to the logging service under the name "RegistroPaciente".
        LogManager.Logger.sendLogScreen("RegistroPaciente");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuactionregistro, menu);

        if (mediPunto)
        {
            menu.findItem(R.id.action_registro).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Uses the confirm-password field's window token to hide the keyboard, so it expects
        // InitControls to have bound that field.
        ocultarTeclado(null, editTextConfirmarClave);

        // Home goes back to the patient login screen and closes this one; any other menu item
        // submits the form.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
                startActivity(mainIntent);
                finish();
                break;

            default:
                registrarUsuario();
                break;
        }
        return true;
    }

    /**
     * Validates, copies the form into fields, cancels a still-running earlier attempt, normalizes
     * the gender, and starts a new RegistroAsyncTask. Nothing is sent if any check in
     * validarCampos fails.
     */
    private void registrarUsuario() {
        ocultarTeclado(null, editTextConfirmarClave);

        if (validarCampos()) {

            llenarData();

            // A task that has not finished is cancelled so that two registrations are not in
            // flight at once. A task that has finished is just replaced.
            if (registrar != null && registrar.getStatus() != AsyncTask.Status.FINISHED) {
                registrar.cancel(true);
            }

            // Maps gender labels from the localized lists to the Spanish values "Masculino" or
            // "Femenino". Any label not listed, such as the Spanish ones, is sent unchanged.
            if (sexo.equals("Male"))
                sexo = "Masculino";
            else if (sexo.equals("ชาย"))
                sexo = "Masculino";
            else if (sexo.equals("Erkek"))
                sexo = "Masculino";
            else if (sexo.equals("Мужской"))
                sexo = "Masculino";
            else if (sexo.equals("Female"))
                sexo = "Femenino";
            else if (sexo.equals("หญิง"))
                sexo = "Femenino";
            else if (sexo.equals("Kadın"))
                sexo = "Femenino";
            else if (sexo.equals("Женский"))
                sexo = "Femenino";

            registrar = new RegistroAsyncTask();
            // extraInfo keeps the identifier as typed. For phone and ID users, email gets the
            // country initials prepared in front: with InicialesPais "AB" and input "123456",
            // email becomes "AB123456" and extraInfo stays "123456".
            String extraInfo = email;
            if (tipoUsername.equals("Teléfono") || tipoUsername.equals("Cédula"))
                email = inicialesPais + email;
            // The order of these arguments must match the params indices read in
            // RegistroAsyncTask.doInBackground (0 to 7). The last two are only read for phone and
            // ID users.
            registrar.execute(nombre, apellido, sexo, pais, email, password, userOptionalEmail, extraInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isActivityActive = true;
        //Instanciar el thread consulta paises
        consultaPaisesAsyncTask = new PaisesAsyncTask();
        consultaPaisesAsyncTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the dialogs from outliving the visible screen, for example when
        // iniciarTerminos moves on while the registration progress dialog is still up.
        if (progressDialog != null)
            progressDialog.dismiss();

        if (info != null)
            info.dismiss();

        isActivityActive = false;
    }

    /**
     * Must run only after consultaPaisesAsyncTask has filled its country array, which is why only
     * its onPostExecute calls it. The array is sorted in place before any country picker uses it.
     */
    public void InitControls() {
        sexoPersona = getResources().getStringArray(R.array.sexos);
        paises = consultaPaisesAsyncTask.getPaises();
        Arrays.sort(paises);
        editTextNombre = (MaterialEditText) findViewById(R.id.nombrePaciente);
        editTextNombre.requestFocus();
        editTextApellido = (MaterialEditText) findViewById(R.id.apellido);
        editTextEmailPaciente = (MaterialEditText) findViewById(R.id.email);

        editTextSexo = (MaterialEditText) findViewById(R.id.sexo);

        // Tapping gender hides the keyboard and opens a single-choice list of the R.array.sexos
        // labels. The chosen label is written into the field.
        editTextSexo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                final ListSelectorDialog sexo = ListSelectorDialog.newInstance(RegistroActivity.this, getString(R.string.genero), sexoPersona);
                sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {//Define estas listeners para la Alert Dialog
                    @Override
                    public void setItemSelected(String item) {//Listener para el SingleButton cuando se selecciona un item
                        editTextSexo.setText(item);

                        // In medipunto the country field is hidden, so focus jumps to the
                        // identifier field. Otherwise focus moves to country, whose focus listener
                        // opens the country picker right away.
                        if (mediPunto){
                            editTextEmailPaciente.requestFocus();
                        } else{
                            editTextPais.requestFocus();
                        }

                    }
                });

                sexo.show(getFragmentManager(), "genero");
            }
        });

        // Same picker as the click handler, opened when focus arrives, for example from the name
        // fields or the keyboard's next action.
        editTextSexo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                    final ListSelectorDialog sexo = ListSelectorDialog.newInstance(RegistroActivity.this, getString(R.string.genero), sexoPersona);
                    sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {//Define estas listeners para la Alert Dialog
                        @Override
                        public void setItemSelected(String item) {//Listener para el SingleButton cuando se selecciona un item
                            editTextSexo.setText(item);
                            if (mediPunto){
                                editTextEmailPaciente.requestFocus();
                            } else {
                                editTextPais.requestFocus();
                            }

                        }
                    });

                    sexo.show(getFragmentManager(), "genero");
                }
            }
        });

        editTextPais = (MaterialEditText) findViewById(R.id.pais);

        // In medipunto the country is fixed from the paisMedipunto preference, or "Default" when
        // that is unset. The field is hidden, so the user never picks one and validarCampos still
        // sees a value.
        if (mediPunto){
            SharedPreferences shared = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            editTextPais.setText((shared.getString("paisMedipunto", "Default")));
            editTextPais.setVisibility(View.GONE);
        } else {

            // Outside medipunto, tapping the country field opens the sorted country list. The
            // selection fills the field and moves focus to the identifier field.
            editTextPais.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                    final ListSelectorDialog pais = ListSelectorDialog.newInstance(RegistroActivity.this, getString(R.string.pais), paises);
                    pais.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {//Define estas listeners para la Alert Dialog
                        @Override
                        public void setItemSelected(String item) {//Listener para el SingleButton cuando se selecciona un item
                            editTextPais.setText(item);
                            editTextEmailPaciente.requestFocus();
                        }
                    });

                    pais.show(getFragmentManager(), "pais");
                }
            });


        }


        // This focus listener is set in both modes; a view with visibility GONE cannot take focus,
        // so in medipunto it does not fire.
        editTextPais.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                    final ListSelectorDialog pais = ListSelectorDialog.newInstance(RegistroActivity.this, context.getString(R.string.pais), paises);
                    pais.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {//Define estas listeners para la Alert Dialog
                        @Override
                        public void setItemSelected(String item) {//Listener para el SingleButton cuando se selecciona un item
                            editTextPais.setText(item);
                            editTextEmailPaciente.requestFocus();
                        }
                    });

                    pais.show(getFragmentManager(), "pais");
                }
            }
        });

        // Loads Roboto Light from the app assets and applies it to both password fields.
        Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        editTextClave = (MaterialEditText) findViewById(R.id.clave);

        editTextConfirmarClave = (MaterialEditText) findViewById(R.id.confirmarClave);
        editTextClave.setTypeface(mFont);
        editTextConfirmarClave.setTypeface(mFont);

        editTextConfirmarClave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registrarUsuario();
                }
                return true;
            }
        });

        editTextConfirmarClave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Submits on either the hardware Enter key or the keyboard's done action.
                // Returning false lets the default editor handling carry on as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Capture enter pressed
                    Log.i("PRESS", "Enter pressed");
                    registrarUsuario();
                }
                return false;
            }
        });

        // The optional email field is only bound for phone and ID users; llenarData reads it under
        // the same condition.
        if (tipoUsername.equals("Cédula") || tipoUsername.equals("Teléfono")) {
            editTextEmailOptional = (MaterialEditText) findViewById(R.id.email2);
        }
    }

    /**
     * At least one argument must be non-null: the first one, if given, wins, otherwise the second
     * supplies the window token.
     */
    public void ocultarTeclado(MaterialEditText editText, EditText text)
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (editText != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }

    /**
     * Loads the country list off the main thread while a progress dialog is shown. On success it
     * keeps a copy of the names and triggers InitControls; on failure it shows the server message
     * and leaves for the home screen.
     */
    public class PaisesAsyncTask extends AsyncTask<Void, Void, Void> {
        String[] data;
        String[] paises;
        ResultData<String[]> resultData;
        ProgressDialog progress;
        RegistroPacienteFragment registro;
        /**
         * Application context from the constructor, passed to the country lookup so the background
         * work holds no reference to the activity.
         */
        private Context context;

        public PaisesAsyncTask() {
            progress = new ProgressDialog(RegistroActivity.this);
            resultData = new ResultData<>();
            this.context = getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            progress.setMessage(getString(R.string.espere));
            if (progress != null) {
                progress.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An exception is only logged. resultData then keeps the empty instance made in
                // the constructor, and onPostExecute decides from its isOk.
                resultData = ListData.CountryData.getCountryList(context);
            } catch (Exception e) {
                LogManager.Logger.logError("PaisesAsyncTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progress != null && progress.isShowing())
                progress.dismiss();

            // Once the activity is paused or destroyed, the result is dropped: no controls are
            // bound and no dialog is shown.
            if (!isActivityActive)
                return;

            if (resultData.isOk()) {
                data = resultData.getData();
                paises = new String[data.length];
                // Copies the names into a separate array, so the in-place sort in InitControls
                // does not reorder the array held by resultData.
                System.arraycopy(data, 0, paises, 0, data.length);
                //Initicializar los controles relacionados con los paises
                InitControls();
            } else {
                DialogInformation dialog = new DialogInformation().newInstance();
                dialog.setContent(resultData.getMessage());
                dialog.setTitulo(getString(R.string.labelaviso));
                dialog.show(getFragmentManager(), "Info");

                Handler handler = new Handler();
                // Posting defers the move to HomeActivity until after the current main-thread
                // message, so the warning dialog is shown before the activity finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                });
            }
        }

        public String[] getPaises() {
            return paises;
        }
    }

    /**
     * Runs every check without stopping early, so all bad fields show their error at once. Each
     * failing check that requests focus overrides the earlier ones, so focus ends on the last
     * failure in this order, and the name checks run last. For example, a bad email and an empty
     * name leave focus on the name.
     */
    boolean validarCampos() {
        boolean error = false;
        boolean valido = true;

        if (tipoUsername.equals("Email") || tipoUsername.equals("")) {
            // For an empty field the length check below runs second, so its "incomplete" message
            // replaces any format error set here.
            if (!Texts.Email.isValid(editTextEmailPaciente.getText().toString())) {
                editTextEmailPaciente.requestFocus();
                editTextEmailPaciente.setError(getText(R.string.correoincorrecto));
                error = true;
            }

            if (editTextEmailPaciente.getText().length() == 0) {
                editTextEmailPaciente.requestFocus();
                editTextEmailPaciente.setError(getText(R.string.datosIncompletos));
                error = true;
            }
        } else {
            if (tipoUsername.equals("Teléfono")) {
                // A phone number must be at least 6 characters and all digits: "12345" fails on
                // length, "12345a" fails the pattern.
                if (editTextEmailPaciente.getText().toString().length() < 6 || !editTextEmailPaciente.getText().toString().matches("^[0-9]*$")) {
                    editTextEmailPaciente.requestFocus();
                    editTextEmailPaciente.setError(getText(R.string.telefono_adicionales));
                    error = true;
                }
            } else if (tipoUsername.equals("Cédula")) {
                // The ID limit comes from the MaxLengthCedula preference, 0 when unset. With a
                // limit of 10, an 11-character entry fails here.
                if (editTextEmailPaciente.getText().toString().length() > maxLengthCedula) {
                    editTextEmailPaciente.requestFocus();
                    editTextEmailPaciente.setError(getText(R.string.datos_incorrectos));
                    error = true;
                }

                // The expression comes from ValidationExpressionCedula and must match the whole
                // entry, since matches() is used rather than find().
                Pattern p = Pattern.compile(validationExpressionCedula);
                Matcher m = p.matcher(editTextEmailPaciente.getText());

                if (!m.matches()) {
                    editTextEmailPaciente.requestFocus();
                    editTextEmailPaciente.setError(getText(R.string.datos_incorrectos));
                    error = true;
                }
            }
        }

        // A mismatch and an empty confirmation use the same message; the empty check runs second,
        // so its focus wins.
        if (!editTextClave.getText().toString().contentEquals(editTextConfirmarClave.getText().toString())) {
            editTextConfirmarClave.requestFocus();
            editTextConfirmarClave.setError(getText(R.string.clavesnocoinciden));
            error = true;
        }

        if (editTextConfirmarClave.getText().length() == 0) {
            editTextConfirmarClave.requestFocus();
            editTextConfirmarClave.setError(getText(R.string.clavesnocoinciden));
            error = true;
        }

        // Numeric mode wants exactly 6 characters in both fields. Otherwise the main password must
        // be 6 to 20 characters, and the match check above holds the confirmation to the same
        // length.
        if (passwordNumerico)
        {
            if (editTextClave.getText().length() != 6) {
                editTextClave.requestFocus();
                editTextClave.setError(getText(R.string.contraseñacorta));
                error = true;
            }

            if (editTextConfirmarClave.getText().length() != 6){
                editTextConfirmarClave.requestFocus();
                editTextConfirmarClave.setError(getText(R.string.contraseñacorta));
                error = true;
            }

        }
        else
        {
            if (editTextClave.getText().length() < 6) {
                editTextClave.requestFocus();
                editTextClave.setError(getText(R.string.contraseñacorta));
                error = true;
            }

            if (editTextClave.getText().length() > 20) {
                editTextClave.requestFocus();
                editTextClave.setError(getText(R.string.contraseñalarga));
                error = true;
            }

        }


        // The country and gender errors set no focus, because focusing those fields would open
        // their pickers.
        if (editTextPais.getText().length() == 0) {
            editTextPais.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextSexo.getText().length() == 0) {
            editTextSexo.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextApellido.getText().length() == 0) {
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        // Surname and first name are limited to 30 characters each; a 31-character value gets the
        // "fewer characters" message.
        if (editTextApellido.getText().length() > 30) {
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.menoscaracteresapellido));
            error = true;
        }

        if (editTextNombre.getText().length() == 0) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.datosIncompletos));
            error = true;
        }

        if (editTextNombre.getText().length() > 30) {
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.menoscaracteresnombre));
            error = true;
        }

        if (error)
            valido = false;

        return valido;
    }

    /**
     * Captures the form just before sending. The password field is stored twice: once passed
     * through VCHISuite.SHA.hash256 for the password argument, once as raw text in copiaPassword.
     */
    public void llenarData() {
        nombre = editTextNombre.getText().toString();
        apellido = editTextApellido.getText().toString();
        email = editTextEmailPaciente.getText().toString();
        password = VCHISuite.SHA.hash256(editTextClave.getText().toString());
        copiaPassword = editTextClave.getText().toString();
        sexo = editTextSexo.getText().toString();
        pais = editTextPais.getText().toString();

        // userOptionalEmail is only refreshed for phone and ID users, matching the only case where
        // RegistroAsyncTask reads params[6].
        if (tipoUsername.equals("Cédula") || tipoUsername.equals("Teléfono")) {
            userOptionalEmail = editTextEmailOptional.getText().toString();
        }
    }

    /**
     * Called after a failed attempt. The password fields and copiaPassword are left as they are,
     * and the next llenarData overwrites them.
     */
    public void vaciarData() {
        nombre = "";
        apellido = "";
        email = "";
        sexo = "";
        pais = "";
        userOptionalEmail = "";
    }

    /**
     * Sends the registration off the main thread. Its own fields hold a copy of the arguments so
     * later edits to the form do not affect a request already in progress.
     */
    public class RegistroAsyncTask extends AsyncTask<String, Void, Void> {
        ResultData<LoginInfo> resultData;
        String nombre;
        String apellido;
        String sexo;
        String pais;
        String password;
        String email;
        String emailOptional;
        Exception exception;
        String extraInfo;

        @Override
        protected void onPreExecute() {
            // Kept in the activity's progressDialog field so onPause can dismiss it if the screen
            // goes away mid-request.
            progressDialog = new ProgressDialog(RegistroActivity.this);
            progressDialog.setMessage(getString(R.string.espere));

            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                nombre = params[0];
                apellido = params[1];
                sexo = params[2];
                pais = params[3];
                email = params[4];
                password = params[5];

                if (tipoUsername.equals("Cédula") || tipoUsername.equals("Teléfono")) {
                    emailOptional = params[6];
                    extraInfo = params[7];
                }

                // Reads esMedipunto again from preferences and writes it into the activity's
                // mediPunto field before choosing a server call.
                SharedPreferences shared = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
                mediPunto = shared.getBoolean("esMedipunto",false);

                if (!mantenerCopiaPassword)
                    copiaPassword = "";

                // Three paths: medipunto with phone or ID calls insertPatientLoginEspecial, whose
                // boolean is true for ID and false for phone; medipunto with email calls
                // insertPatient with the context; non-medipunto calls insertPatient without it.
                // The country name is resolved through CountryListApp.getCountryName in each case.
                if (mediPunto)
                {
                    if (tipoUsername.equals("Cédula") || tipoUsername.equals("Teléfono")) {
                        resultData = VCHISuite.AutenticationSuite.insertPatientLoginEspecial(nombre.trim(), apellido.trim(), email.trim(),
                                emailOptional.trim(), password.trim(), sexo.trim(), CountryListApp.getCountryName(pais.trim()),
                                tipoUsername.equals("Cédula"), extraInfo, copiaPassword, context);

                    } else {
                        resultData = VCHISuite.AutenticationSuite.insertPatient(nombre.trim(), apellido.trim(), email.trim(),
                                password.trim(), sexo.trim(), CountryListApp.getCountryName(pais.trim()), copiaPassword, context);
                    }

                }

                else
                {
                    resultData = VCHISuite.AutenticationSuite.insertPatient(nombre.trim(), apellido.trim(), email.trim(),
                            password.trim(), sexo.trim(), CountryListApp.getCountryName(pais.trim()), copiaPassword);
                }
            } catch (Exception e) {
                // Any failure is logged and turned into a failed result, creating one if the call
                // never returned, so onPostExecute always has a resultData to inspect.
                exception = e;
                LogManager.Logger.logError("Registro", e);
                if (resultData == null)
                    resultData = new ResultData<>();
                resultData.status = "failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog is only dismissed on the failure path here; on success it stays
            // up until onPause.
            if (resultData.isOk()) {

                //Instancio la preferencia Compartida
                SettingApp sett = new SettingApp();
                //Guardo el último usuario
                sett.storeLastUser(editTextEmailPaciente.getText().toString());

                changeLanguage(resultData.getData().idioma);

                //Procesar el inicio de sesión del usuario logueado.
                processUser();
            } else {
                progressDialog.dismiss();
                // The error message is only shown while the activity is active, so a late failure
                // after leaving the screen shows no dialog.
                vaciarData();
                if (isActivityActive)
                    mostrarMensaje(resultData.getMessage());
            }
        }

        /**
         * Maps the server's Spanish language name, lower-cased, to a code saved both in SettingApp
         * and under "idioma" in the preferences. For example "Inglés" maps to "en". Unknown names
         * fall back to "en".
         */
        private void changeLanguage(String idioma)
        {
            SettingApp settings = new SettingApp();

            SharedPreferences shared = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();

            SharedPreferences sharedBase = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editorBase = sharedBase.edit();

            switch (idioma.toLowerCase()){
                case "español": settings.storeAppLanguage("es");
                    editor.putString("idioma","es");
                    editorBase.putString("idioma", "es");
                    break;

                case "inglés": settings.storeAppLanguage("en");
                    editor.putString("idioma","en");
                    editorBase.putString("idioma", "en");
                    break;

                case "tailandés": settings.storeAppLanguage("th");
                    editor.putString("idioma","th");
                    editorBase.putString("idioma", "th");
                    break;

                case "turco": settings.storeAppLanguage("tur");
                    editor.putString("idioma","tur");
                    editorBase.putString("idioma", "tur");
                    break;

                case "ucraniano": settings.storeAppLanguage("uk");
                    editor.putString("idioma","uk");
                    editorBase.putString("idioma", "uk");
                    break;

                default: settings.storeAppLanguage("en");
                    editor.putString("idioma","en");
                    editorBase.putString("idioma", "en");
                    break;
            }

            editor.apply();
            editorBase.apply();

            // For an empty name the default branch has already stored "en", but the resource
            // locale is left unchanged.
            if (!idioma.equals(""))
            {
                Resources res = getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();

                conf.locale = new Locale(settings.getAppLanguage());
                res.updateConfiguration(conf, dm);
            }

        }

        /**
         * Parses with pattern dd/M/yyyy. If parsing fails it prints the stack trace and returns
         * the current time that convertedDate was set to.
         */
        private Date convertirFecha(String fecha) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy");
            Date convertedDate = new Date();
            try {
                convertedDate = dateFormat.parse(fecha);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return convertedDate;
        }

        /**
         * Only a user who has not accepted the terms is sent on to the terms screen; otherwise
         * nothing further happens here.
         */
        private void processUser() {

            if (!LoginInfoApp.getLoginInfo().aceptoTerminos) {
                iniciarTerminos();
            }

        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing terms activity on the back stack instead of
     * stacking a new one. This screen then finishes.
     */
    public void iniciarTerminos() {
        Intent mainIntent = new Intent(this, TerminosActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Kept in info so that onPause can dismiss it.
     */
    public void mostrarMensaje(String mensaje) {
        info = new DialogInformation().newInstance();
        info.setTitulo(getString(R.string.labelaviso));
        info.setContent(mensaje);
        info.show(getFragmentManager(), "info");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isActivityActive = false;
    }

    /**
     * An empty title hides the title area entirely; any other text is shown. The home flag
     * controls the up arrow and the home button together.
     */
    public void setActionBarMedipunto(String titulo, Boolean mostrarHome) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);
        boolean mostrarTitulo = (titulo.length() > 0);
        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
        }
    }

    public void setActionBar(String titulo, Boolean mostrarHome) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);
        boolean mostrarTitulo = (titulo.length() > 0);
        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);
        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Like home and back, it returns to the
     * patient login screen and closes this one.
     */
    public void cancelar(View view){
        Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * View click entry point that runs the same validation and submit path as the menu and the
     * keyboard action.
     */
    public void registrar(View view){
        registrarUsuario();
    }

    @Override
    public void onBackPressed(){
        Intent mainIntent = new Intent(getApplicationContext(), LoginPacienteActivity.class);
        startActivity(mainIntent);
        finish();
    }

}
