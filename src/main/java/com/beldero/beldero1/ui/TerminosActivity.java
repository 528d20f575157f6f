/*
 * Shows the user's terms of use and records whether they are accepted or rejected. onCreate sends
 * the user back to login when there is no login info or no terms id. Otherwise it applies the
 * stored orientation, language and layout variant, shows a progress dialog, and starts
 * GetTerminosUsoTask, which renders the terms and then wires the buttons. When the screen is
 * opened from HomeActivity, it only offers a close image. Otherwise, accept and cancel run
 * ProcessTermsTask, which opens HomeActivity on a successful acceptance and login in every other
 * case.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.ResultData;
import com.galviren.library.store.setting.SettingApp;

import java.util.Locale;

public class TerminosActivity extends KioskModeBaseActivity {

	/**
	 * Int extra holding the caller's activity id; only HomeActivity.ACTIVITY_ID changes the
	 * behaviour.
	 */
	public static final String EXTRA_CALLING_ACTIVITY = "calling_activity_id";
	/**
	 * Boolean extra that onCreate reads into ocultarBotones.
	 */
	public static final String EXTRA_OCULTAR_BOTONES = "ocultarBotones";
	Toolbar toolbar;
	RelativeLayout layoutTerminosAceptar;
	View botones;
	Context context = this;
	WebView localWebView;
	View fragmentView;
	ProgressDialog progress;
	String idTerminos;
	ImageView img;
	TextView texto;
	SettingApp settings;
	boolean mediPunto;
	private String idioma;
	private String orientacion;
	private boolean ocultarBotones = false;

	/**
	 * Same file name as in VideoDemo2Activity. SplashActivity clears the "idioma" key in this file
	 * before showing the sliders.
	 */
	public static final String MY_PREFERENCES = "preferencesMedipunto";
	SharedPreferences sharedPref;
	private int calling_activity_id;
	private Intent parent_intent;
	/**
	 * True only when the caller passed HomeActivity's id. It switches setButtons and
	 * setButtonsTerminos to read-only mode.
	 */
	private boolean is_home_parent = false;


	/**
	 * Fetches the terms for idTerminos off the main thread. onPostExecute runs on the main thread,
	 * so it can dismiss the dialog shown in onCreate and update the views.
	 */
	class GetTerminosUsoTask extends AsyncTask<Void, Void, Void> {

		String terminosUso;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			terminosUso = VCHISuite.UserSuite.getTerminosUso(idTerminos);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			localWebView.loadDataWithBaseURL(null, terminosUso, "text/html",
					"utf-8", null);

			// The buttons get their listeners only once the terms have loaded.
			setButtons();

		}
	}

	/**
	 * Sends the accept (true) or reject (false) value given to execute. The constructor runs in
	 * the click handler on the main thread, so the dialog shows before the background call starts.
	 */
	class ProcessTermsTask extends AsyncTask<Boolean, Void, Void> {

		ResultData<String> resultData;
		boolean localAcceptTerms;

		public ProcessTermsTask() {
			progress.show();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// Kept in a field because onPostExecute needs to know whether this was an acceptance.
			localAcceptTerms = params[0];

			resultData = VCHISuite.UserSuite.processTerminos(localAcceptTerms);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Detaches the button bar from its parent once a result arrives, whatever the outcome.
			if (botones != null && botones.getParent() != null) {
				((ViewManager) botones.getParent()).removeView(botones);
			}

			progress.dismiss();
			// HomeActivity is reached only when the call succeeds and the choice was acceptance. A
			// successful rejection, or any failure, goes to login. Setting aceptoTerminos on the
			// shared login info makes SplashActivity.iniciarApp skip this screen later.
			if (resultData.isOk() && localAcceptTerms) {
				LoginInfoApp.getLoginInfo().aceptoTerminos = true;
				Intent mainIntent = new Intent(getApplicationContext(),
						HomeActivity.class);
				startActivity(mainIntent);
				finish();

			} else {
				redirectToLogin();
			}

		}
	}

	public void redirectToLogin() {
		Intent mainIntent = new Intent(getApplicationContext(),
				LoginPacienteActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * An empty title hides the title text and shows the central toolbar image; a non-empty title
	 * shows the text and hides the image. img must be assigned before this is called.
	 */
	public void setActionBar(String title, Boolean mostrarBotonHome) {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(mostrarBotonHome);
		actionBar.setHomeButtonEnabled(mostrarBotonHome);

		boolean showTitle = title.length() > 0;
		actionBar.setDisplayShowTitleEnabled(showTitle);

		if (showTitle) {
			actionBar.setTitle(title);
			this.img.setVisibility(View.GONE);
		} else {
			this.img.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the button bar and makes it visible unless the screen was opened from Home. It must
	 * run before setButtons reads botones.
	 */
	public void setButtonsTerminos() {

		botones = findViewById(R.id.botones);

		// Si el padre es Ninguno entonces muestra los botones de aceptar o
		// cancelar terminos
		if (!is_home_parent)
			botones.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	public void setButtons() {
		setButtonsTerminos();

		View botonOK = botones.findViewById(R.id.btn_terminos_aceptar);
		View botonCancelar = botones.findViewById(R.id.btn_terminos_cancelar);
		ImageView imageBack = (ImageView) findViewById(R.id.btn_cerrar_terminos);

		// Si regresa de otro activity (exceptuando ninguno) se deberia habilitar el
		// botón en el action bar para cerrar la actividad de términos.
		if (is_home_parent) {
			botonOK.setVisibility(View.GONE);
			botonCancelar.setVisibility(View.GONE);
			if (imageBack != null) {
				imageBack.setVisibility(View.VISIBLE);

				imageBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TerminosActivity.this.finish();
					}
				});
			}
		} else {
			botonOK.setVisibility(View.VISIBLE);
			botonCancelar.setVisibility(View.VISIBLE);
			imageBack.setVisibility(View.GONE);

			botonCancelar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					procesarTerminos(false);
				}
			});

			botonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					procesarTerminos(true);
				}
			});
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// progress stays null when onCreate redirected before creating it.
		if (progress != null) {
			progress.dismiss();
		}
	}

	private void procesarTerminos(boolean aceptoTerminos) {
		new ProcessTermsTask().execute(aceptoTerminos);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without login info there are no terms to show, so the user goes back to login before any
		// view is set up.
		if (LoginInfoApp.getLoginInfo() == null) {				
			Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
			startActivity(mainIntent);
			finish();
			return;
		}

		// Se obtiene el parent correcto, pasado como extra cuando el usuario
		// requiere ver los términos y condiciones desde algún otro Activity
		// además de ninguno.
		this.calling_activity_id = -1;
		this.parent_intent = getIntent();

		if (this.parent_intent != null) {
			if (this.parent_intent.hasExtra(TerminosActivity.EXTRA_CALLING_ACTIVITY)) {
				// The default of 0 never applies, because hasExtra was checked first.
				this.calling_activity_id
						= this.parent_intent.getIntExtra(TerminosActivity.EXTRA_CALLING_ACTIVITY, 0);

				if(this.calling_activity_id == HomeActivity.ACTIVITY_ID){
					this.is_home_parent = true;
				}
			}
		}

		settings = new SettingApp();

		sharedPref =this.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		idioma=sharedPref.getString("idioma","");
		this.mediPunto = sharedPref.getBoolean("esMedipunto",false);
		this.orientacion = sharedPref.getString("orientacion","");
		
		Bundle extras =  parent_intent.getExtras();
		if(extras != null && extras.containsKey(EXTRA_OCULTAR_BOTONES)){
			ocultarBotones = extras.getBoolean(EXTRA_OCULTAR_BOTONES);
		}
		
		// Any value other than "Horizontal", including an empty one, gives portrait.
		if(orientacion.equals("Horizontal")){
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		} else{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}
		
		// Only a non-empty stored language triggers the override, and the locale comes from
		// SettingApp's app language, not from the stored string.
		if(!idioma.equals("")){
			Resources res =  getApplicationContext().getResources();
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration conf = res.getConfiguration();
	        conf.locale = new Locale(settings.getAppLanguage());
	        res.updateConfiguration(conf, dm);       
		}
		
		
		// esMedipunto selects the alternative layout. Both layouts must contain the ids looked up
		// below.
		if(this.mediPunto){
			setContentView(R.layout.terminosuso_activity_medipunto);
		}else{
			setContentView(R.layout.terminosuso_activity);
		}

		localWebView = (WebView) findViewById(R.id.webViewTerminosUso);

		toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		this.img = (ImageView) toolbar.findViewById(R.id.img_central);

		setActionBar("", false);
		idTerminos = LoginInfoApp.getLoginInfo().idTerminos;
		// A login without a terms id also returns to login.
		if (idTerminos == null) {
			Intent mainIntent = new Intent(this, LoginPacienteActivity.class);
			startActivity(mainIntent);
			finish();
			return;
		}

		// Stays on screen until GetTerminosUsoTask finishes; onPause dismisses it too.
		progress = new ProgressDialog(context);
		progress.show();

		new GetTerminosUsoTask().execute();

	}
}
