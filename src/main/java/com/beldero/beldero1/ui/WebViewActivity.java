/*
 * Shows the page named by the "urlCTA" extra in a WebView inside the kiosk-mode base activity,
 * under a toolbar that shows a central image instead of a title. onCreate reads the notification
 * extras and applies the app language when a language is stored. It then shows a wait dialog until
 * a page finishes loading and keeps link navigation inside the WebView. The close button packs the
 * same extras again and returns to NotificacionCompuestaActivity, finishing this one. Most of the
 * notification texts sit in static fields, so all instances of this class share them.
 */
package com.beldero.beldero1.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.library.store.setting.SettingApp;

import java.util.Locale;

public class WebViewActivity extends KioskModeBaseActivity  {

    private WebView webview;
    private Button btnCerrarWV;
    ImageView img;
    ProgressDialog progress;
    Context context = this;
    private String url;
    WebView localWebView;

    Toolbar toolbar;
    private ProgressDialog progressBar;

    private String id_noti;
    static String idioma;
    static String title;
    static String textoLargo;
    static String labelCallAction;
    static String textoBotonIr;
    static String urlImagen;
    static  String urlCalltoAction;

    SettingApp settings;

    public static final String MY_PREFERENCES = "preferencesMedipunto";
    SharedPreferences  sharedPref;

    /**
     * An empty titulo hides the title and shows the central toolbar image, and any non-empty
     * titulo shows it as the title and hides the image. It needs the support action bar and img
     * set first, which onCreate does before calling it.
     */
    public void setActionBar(String titulo, Boolean mostrarHome) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
        actionBar.setHomeButtonEnabled(mostrarHome);

        Boolean mostrarTitulo = false;

        if (titulo.length() > 0)
            mostrarTitulo = true;

        actionBar.setDisplayShowTitleEnabled(mostrarTitulo);

        if (mostrarTitulo) {
            actionBar.setTitle(titulo);
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dismissing here keeps the wait dialog from outliving the visible activity; the null check
     * covers a pause before onCreate has created it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressBar != null)
            progressBar.dismiss();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new SettingApp();
        Bundle extras = getIntent().getExtras();

        // These keys must match the ones the close button puts back, so
        // NotificacionCompuestaActivity gets the same notification again.
        this.id_noti = extras.getString("notificacion_id");
        this.title = extras.getString("titulo");
        this.textoLargo = extras.getString("textoLargo");
        this.labelCallAction = extras.getString("labelCTA");
        this.textoBotonIr = extras.getString("textoBoton");
        this.urlImagen = extras.getString("urlImagen");
        this.url = extras.getString("urlCTA");

        sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        // An empty string means no language was saved, and then the resources keep the device
        // locale.
        idioma = sharedPref.getString("idioma","");

        if (!idioma.equals("")) {
            Resources res = getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            // The locale comes from settings.getAppLanguage(), not from idioma; idioma only
            // decides whether to switch at all.
            conf.locale = new Locale(settings.getAppLanguage());

            // This must run before setContentView so that the layout's strings resolve in the
            // chosen language.
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.web_view_activity);

        // localWebView and webview below both fetch the same R.id.webView view.
        localWebView = (WebView) findViewById(R.id.webView);
        btnCerrarWV = (Button) findViewById(R.id.btn_cerrar_webview);

        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // img must be assigned before setActionBar("", false), because that call makes it visible.
        img = (ImageView) toolbar.findViewById(R.id.img_central);
        setActionBar("", false);

        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // A single dialog is created here and reused by every onReceivedError call; it is final so
        // the anonymous client can capture it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // Shown before any loading starts, and dismissed by onPageFinished or onPause.
        progressBar = ProgressDialog.show(this, null, this.getResources().getString(R.string.espere));

        btnCerrarWV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The url field feeds the "urlCTA" extra, so reopening this screen from there
                // loads the same page.
                Intent i = new Intent(WebViewActivity.this.getApplicationContext(), NotificacionCompuestaActivity.class);
                Bundle extras = new Bundle();

                extras.putString("notificacion_id",WebViewActivity.this.id_noti);
                extras.putString("titulo",WebViewActivity.this.title);
                extras.putString("textoLargo",WebViewActivity.this.textoLargo);
                extras.putString("labelCTA",WebViewActivity.this.labelCallAction);
                extras.putString("textoBoton",WebViewActivity.this.textoBotonIr);
                extras.putString("urlImagen",WebViewActivity.this.urlImagen);
                extras.putString("urlCTA",WebViewActivity.this.url);

                i.putExtras(extras);

                WebViewActivity.this.startActivity(i);
                WebViewActivity.this.finish();
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            // Loading each requested URL in the same view and returning true keeps navigation in
            // this WebView rather than handing the link to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished fires for every page and redirect, so the isShowing check stops a
                // repeat dismiss after the first page.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }


            // Each load error reuses the one dialog with the error description; the OK handler is
            // empty, so pressing it only closes the dialog.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });

        // The load comes last so that the client and JavaScript setting are already in place for
        // the first page.
        webview.loadUrl(url);

    }




}
