/*
 * Registers a new patient account. On view creation a background task loads the country list, and
 * only when that load succeeds does InitControls wire up the fields, so the form has no listeners
 * before then; a failed load shows a notice and returns to the patient login screen. Submitting,
 * from the action-bar item or from the keyboard's done action on the confirm-password field, runs
 * validarCampos, copies the fields into the fragment's strings through llenarData, and starts
 * RegistroAsyncTask. A successful registration stores the email as last user and then opens either
 * the terms activity or the main fragment, depending on the login info's terms flag.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.PlantillaActivity;
import com.beldero.beldero1.ui.TerminosActivity;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.ListSelectorDialog;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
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

public class RegistroPacienteFragment extends Fragment
{
    /**
     * Form values copied by llenarData just before each registration and passed to
     * RegistroAsyncTask; password holds the hashed text, not the typed one.
     */
    String nombre,apellido, email, password, password2, sexo,pais;
	/**
	 * Country names from PaisesAsyncTask, sorted in place by InitControls; this is the task's own
	 * array, so the task's getPaises sees the same order.
	 */
	String[] paises;
    /**
     * Gender choices from the sexos string array resource, listed by the sex field's selector
     * dialog.
     */
    String[] sexoPersona;
	/**
	 * Latest registration task; registrarUsuario cancels it if it is still running before it
	 * starts a new one.
	 */
	RegistroAsyncTask registrar;
	/**
	 * Country loader started in onCreateView; InitControls reads its result through getPaises.
	 */
	PaisesAsyncTask consultaPaisesAsyncTask;
	/**
	 * Declaracion de variable controles;
	 */
	public ProgressDialog progressDialog;
    MaterialEditText editTextNombre,editTextEmailPaciente,editTextClave,editTextConfirmarClave,
            editTextSexo, editTextPais, editTextApellido;
	/**
	 * Last notice shown by mostrarMensaje, kept so onPause can dismiss it.
	 */
	public DialogInformation info;
	View fragmentView;
	Context context;
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
        ((PlantillaActivity) getActivity()).setActionBar(getString(R.string.labeltituloregistro), true);
		// The application context is kept for the country focus listener's dialog title and for
		// the Intent built in iniciarTerminos.
		context = getActivity().getApplicationContext();
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogManager.Logger.sendLogScreen("RegistroPaciente");
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.registropaciente, container, false);

		// Lets onCreateOptionsMenu add the register action to the action bar.
		setHasOptionsMenu(true);
		// The controls are set up later, from this task's onPostExecute, because the country
		// selector needs the loaded list.
		consultaPaisesAsyncTask=new PaisesAsyncTask();
		consultaPaisesAsyncTask.execute();
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.menuactionregistro, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        ((PlantillaActivity)getActivity()).ocultarTeclado(null, editTextConfirmarClave);
		switch (item.getItemId()) {
		// The action bar's up button returns to the login fragment without registering.
		case android.R.id.home:
            ((PlantillaActivity) getActivity()).replaceFragment(new LoginPacienteFragment());
			break;
		// Every other item, which is the register action inflated from menuactionregistro, submits
		// the form.
		default:
			//Registrar usuario
            registrarUsuario();
			break;
		}
		// Returns true so the item counts as handled in both branches.
		return true;
	}

    /**
     * Shared by the menu action and the keyboard done action. Nothing is sent when any validation
     * rule fails; the failing fields then show their errors instead.
     */
    private void registrarUsuario() {
        ((PlantillaActivity)getActivity()).ocultarTeclado(null, editTextConfirmarClave);
        if (validarCampos() == true) {
            llenarData();
            //verificamos el estado the tarea(AsyncTask)
            if (registrar != null
                    && registrar.getStatus() != AsyncTask.Status.FINISHED) {
                //cancelamos el proceso de consulta en caso que se encuentre realizandolo.
                registrar.cancel(true);
            }

            registrar = new RegistroAsyncTask();
            // The argument order must match the indexes doInBackground reads: 0 nombre, 1
            // apellido, 2 sexo, 3 pais, 4 email, 5 password.
            registrar.execute(nombre,apellido,sexo,pais,email,password);
        }
    }

    @Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Either dialog may still be null if no registration or notice has run yet.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if(info!=null){
			info.dismiss();
		}
	}

	/**
	 * Called only from PaisesAsyncTask.onPostExecute after a successful load, so paises is
	 * non-null when it is sorted. The sex and country fields open a list selector both on click
	 * and on gaining focus, and the chosen item is written back into the field.
	 */
	public void InitControls(){


        sexoPersona=getResources().getStringArray(R.array.sexos);


        paises = consultaPaisesAsyncTask.getPaises();
        // Sorts by String natural order, which compares char codes, so lowercase or accented names
        // sort after plain uppercase ones.
        Arrays.sort(paises);
		editTextNombre = (MaterialEditText) fragmentView.findViewById(R.id.nombrePaciente);
        editTextApellido = (MaterialEditText) fragmentView.findViewById(R.id.apellido);
		Bundle bundle=new Bundle();
        editTextSexo = (MaterialEditText) fragmentView.findViewById(R.id.sexo);
        editTextSexo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSelectorDialog sexo=ListSelectorDialog.newInstance(getActivity(),getString(R.string.genero),sexoPersona);
                sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        editTextSexo.setText(item);
                    }
                });
                sexo.show(getFragmentManager(),"genero");
            }
        });
        // Gaining focus opens the same dialog as a click, so the field can be filled when it is
        // reached by keyboard navigation as well as by touch.
        editTextSexo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    ListSelectorDialog sexo=ListSelectorDialog.newInstance(getActivity(),getString(R.string.genero),sexoPersona);
                    sexo.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String item) {
                            editTextSexo.setText(item);
                        }
                    });
                    sexo.show(getFragmentManager(),"genero");
                }
            }
        });
		editTextPais = (MaterialEditText) fragmentView.findViewById(R.id.pais);
        editTextPais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListSelectorDialog pais=ListSelectorDialog.newInstance(getActivity(),getString(R.string.pais),paises);
                pais.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                    @Override
                    public void setItemSelected(String item) {
                        editTextPais.setText(item);
                    }
                });
                pais.show(getFragmentManager(),"pais");
            }
        });
        editTextPais.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    ListSelectorDialog pais=ListSelectorDialog.newInstance(getActivity(),context.getString(R.string.pais),paises);
                    pais.setListDialogListener(new ListSelectorDialog.ListSelectorDialogListener() {
                        @Override
                        public void setItemSelected(String item) {
                            editTextPais.setText(item);
                        }
                    });
                    pais.show(getFragmentManager(),"pais");
                }
            }
        });


		editTextEmailPaciente = (MaterialEditText) fragmentView.findViewById(R.id.email);
        // A light font loaded from the assets is applied to the two password fields only.
        Typeface mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        editTextClave = (MaterialEditText) fragmentView.findViewById(R.id.clave);
		editTextConfirmarClave = (MaterialEditText) fragmentView.findViewById(R.id.confirmarClave);

        editTextClave.setTypeface(mFont);
        editTextConfirmarClave.setTypeface(mFont);

        // Pressing done on the confirm field submits the form; returning true consumes every
        // editor action, including actions other than done.
        editTextConfirmarClave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registrarUsuario();
                }
                return true;
            }
        });

		//establecer el foco en el primer control en la iniciacion del fragmento.
        editTextNombre.requestFocus();


	}

	/**
	 * Every rule is checked with no early return, so all invalid fields get their errors at once.
	 * Each failing rule requests focus, so the last failing check in this method keeps it: with a
	 * 4-character password and an empty apellido, clave takes focus first and apellido then takes
	 * it. Returns true only if no rule failed.
	 */
	boolean validarCampos(){
        boolean error = false;
		boolean valido=true;

        // The two password fields must hold exactly the same characters; contentEquals compares
        // their content.
        if (!editTextClave.getText().toString().contentEquals(editTextConfirmarClave.getText().toString())) {
            editTextConfirmarClave.requestFocus();
            editTextConfirmarClave.setError(getText(R.string.clavesnocoinciden));
            error = true;
        }
		// An empty confirmation reuses the mismatch message.
		if(editTextConfirmarClave.getText().length()==0){
			editTextConfirmarClave.requestFocus();
			editTextConfirmarClave.setError(getText(R.string.clavesnocoinciden));
			error = true;
		}
		// The password must be 6 to 20 characters inclusive: 5 fails here and 21 fails the next
		// check.
		if(editTextClave.getText().length() <6)	{
			editTextClave.requestFocus();
			editTextClave.setError(getText(R.string.contraseñacorta));
			error = true;
		}
		if(editTextClave.getText().length() >20) {
			editTextClave.requestFocus();
			editTextClave.setError(getText(R.string.contraseñalarga));
			error = true;
		}
		if (!Texts.Email.isValid(editTextEmailPaciente.getText().toString()))	{
            editTextEmailPaciente.requestFocus();
			editTextEmailPaciente.setError(getText(R.string.correoincorrecto));
			error = true;
		}
		// When the email is empty this message is set after any format error, so it is the one
		// that shows.
		if (editTextEmailPaciente.getText().length() == 0)	{
            editTextEmailPaciente.requestFocus();
			editTextEmailPaciente.setError(getText(R.string.datosIncompletos));
			error = true;
		}
        // Pais and sexo are filled only through their selectors and are not given focus here,
        // since focusing them would open the selector dialog.
        if (editTextPais.getText().length() == 0)	{
            editTextPais.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        if (editTextSexo.getText().length() == 0)	{
            editTextSexo.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        if (editTextApellido.getText().length() == 0)	{
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.datosIncompletos));
            error = true;
        }
        // Names and surnames are limited to 30 characters.
        if (editTextApellido.getText().length() > 30)	{
            editTextApellido.requestFocus();
            editTextApellido.setError(getText(R.string.menoscaracteresapellido));
            error = true;
        }
        if (editTextNombre.getText().length() == 0)	{
			editTextNombre.requestFocus();
			editTextNombre.setError(getText(R.string.datosIncompletos));
			error = true;
		}
        if (editTextNombre.getText().length() > 30)	{
            editTextNombre.requestFocus();
            editTextNombre.setError(getText(R.string.menoscaracteresnombre));
            error = true;
        }
		if (error==true){
			valido=false;
		}
		else
		{
			valido=true;
		}

		return valido;
	}
	public void llenarData()
	{
		//Llenar objeto de usuario con los datos que se encuentran en los controles
		nombre = editTextNombre.getText().toString();
        apellido= editTextApellido.getText().toString();
        email = editTextEmailPaciente.getText().toString();
		// Only the result of VCHISuite.SHA.hash256 on the typed password is kept and sent; the
		// plain text is not kept in a field.
		password = VCHISuite.SHA.hash256(editTextClave.getText().toString());
        sexo = editTextSexo.getText().toString();
        pais=  editTextPais.getText().toString();

	}

	/**
	 * Clears the copied values after a failed registration; the edit texts keep their contents so
	 * the user can correct them and submit again.
	 */
	public void vaciarData()
	{
        nombre="";
        apellido="";
        email="";
        sexo="";
        pais="";
	}

	/**
	 * Starts TerminosActivity with NEW_TASK and CLEAR_TOP, so an existing TerminosActivity in the
	 * task is brought forward and the activities above it are finished.
	 */
	public void iniciarTerminos(TerminosUsoFragment terminosUsoFragment){
		Intent mainIntent = new Intent(context,TerminosActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
	}

	/**
	 * Creates a new DialogInformation on each call and keeps it in info so onPause can dismiss it.
	 */
	public void mostrarMensaje(String mensaje) {
		info=new DialogInformation().newInstance();
		info.setTitulo(getString(R.string.labelaviso));
		info.setContent(mensaje);
		info.show(getFragmentManager(),"info");
	}

    /**
     * Sends the registration off the UI thread. Its fields copy the parameters, and resultData
     * carries the outcome to onPostExecute, or a "failed" status when any exception is thrown.
     */
    public class RegistroAsyncTask extends AsyncTask<String, Void, Void> {

        ResultData<LoginInfo> resultData;
        String nombre;
        String apellido;
        String email;
        String password;
        String sexo;
        String pais;

        Exception exception;

        @Override
        protected void onPreExecute() {
            //presentar mensaje de espera de consulta.
            progressDialog=new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.espere));
            if(progressDialog!=null){
                progressDialog.show();
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                nombre=params[0];
                apellido=params[1];
                sexo=params[2];
                pais=params[3];
                email=params[4];
                password=params[5];
                // The library's argument order differs from the task's params: email and password
                // come before sexo and pais, and the last argument is passed as an empty string.
                resultData = VCHISuite.AutenticationSuite.insertPatient(nombre, apellido, email, password,sexo,pais, "");
            }catch (Exception e){
                exception=e;
                LogManager.Logger.logError("Registro", e);
                // Guarantees that onPostExecute has a result to test even when insertPatient threw
                // before returning one.
                if (resultData == null) {
                    resultData = new ResultData<LoginInfo>();
                }
                resultData.status="failed";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //verificar el resultado del registro del paciente:
            if(resultData.isOk()){
                SettingApp storeUser=new SettingApp();
                storeUser.storeLastUser(editTextEmailPaciente.getText().toString());
                processUser();
            }
            else
            {
                // On failure the dialog is closed and the message from the result is shown, such
                // as the text of the "failed" result built after an exception.
                progressDialog.dismiss();
                vaciarData();
                mostrarMensaje(resultData.getMessage());
            }

        }

        private Date convertirFecha(String stringFecha)	 {
            SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/M/yyyy");
            Date fecha = new Date();
            try
            {
                fecha = formatoDelTexto.parse(stringFecha);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            return fecha;
        }

        /**
         * Reads the login info from LoginInfoApp after insertPatient: users who have not accepted
         * the terms go to TerminosActivity, and the rest go straight to MainFragment.
         */
        private void processUser() {

            LoginInfo login = LoginInfoApp.getLoginInfo();
            if(!login.aceptoTerminos)
                iniciarTerminos(new TerminosUsoFragment());
            else
                ((PlantillaActivity) getActivity()).replaceFragment(new MainFragment());
        }

    }
    /**
     * Loads the country list when the form opens and hands a copy to InitControls; on failure it
     * shows the library's message and sends the user back to the login fragment.
     */
    public class PaisesAsyncTask extends AsyncTask<Void,Void,Void>
	{
	    private Context context;
	    String[] data;
        String[] paises;
		RegistroPacienteFragment registro;
		/**
		 * Built when the task is constructed, which happens in onCreateView, so getActivity is
		 * already set.
		 */
		ProgressDialog progress= new ProgressDialog(getActivity());
		/**
		 * Starts as an empty result, so onPostExecute still has something to test when
		 * getCountryList throws.
		 */
		ResultData<String[]> resultData = new ResultData<String[]>();

		@Override
		protected void onPreExecute() {
			//presentar mensaje de espera de consulta.
			progress.setMessage(getString(R.string.espere));
			if(progress!=null){
				progress.show();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			//obtener la lista de paises
			try {
				// Runs off the UI thread; on an exception resultData keeps its initial value.
				resultData = ListData.CountryData.getCountryList(context);
			} catch (Exception e) {
				LogManager.Logger.logError("PaisesAsyncTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void s) {

			progress.dismiss();
            if(resultData.isOk()){
                data = resultData.getData();
                // Copies the data into a fresh array, so the sort in InitControls reorders this
                // copy and not the array held by the result.
                paises = new String[data.length];
                System.arraycopy(data,0,paises,0,data.length);
                InitControls();;
            }
            else
            {
				DialogInformation dialog = new DialogInformation().newInstance();
				dialog.setContent(resultData.getMessage());
				dialog.setTitulo(getString(R.string.labelaviso));
				dialog.show(getFragmentManager(),"Info");

				// The navigation is posted to the main-thread queue, so it runs after the current
				// callback returns and the notice has been shown.
				Handler handler= new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
                        ((PlantillaActivity) getActivity()).replaceFragment(new LoginPacienteFragment());
					}
				});

            }

		}
        /**
         * Null until onPostExecute copies a successful result.
         */
        public String[] getPaises(){ return paises; }

	}
}
