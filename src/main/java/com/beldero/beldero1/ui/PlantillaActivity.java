/*
 * Hosts the app's screens in one container, swapping fragments through replaceFragment, which uses
 * each fragment's class name as both its tag and its back-stack name. getCurrentFragment reads
 * that name from the top back-stack entry, and onBackPressed branches on it. onCreate picks the
 * first screen from the intent extras: login, patient registration, or, through processUser, the
 * terms, password change or main screen. During a video conference, takePicture stops the
 * conference camera and starts a capture into a public pictures file, and onActivityResult
 * restarts the camera and has the photo scanned. It also shows payment and notice dialogs, sets
 * the toolbar title or central image, and hides the keyboard or cancels notifications on request.
 */
package com.beldero.beldero1.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.beldero.beldero1.ui.fragments.CambioClaveFragment;
import com.beldero.beldero1.ui.fragments.LoginPacienteFragment;
import com.beldero.beldero1.ui.fragments.MainFragment;
import com.beldero.beldero1.ui.fragments.RegistroDependienteFragment;
import com.beldero.beldero1.ui.fragments.RegistroPacienteFragment;
import com.beldero.beldero1.ui.fragments.TerminosUsoFragment;
import com.beldero.beldero1.ui.fragments.VideoConferenceFragment;
import com.galviren.controls.DialogInformation;
import com.galviren.controls.MaterialEditText;
import com.galviren.controls.PayPalPaymentMC;
import com.galviren.controls.ProgressDialog;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.log.LogContainer;
import com.galviren.library.log.LogManager;
import com.galviren.library.store.setting.SettingApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class PlantillaActivity extends KioskModeBaseActivity
        implements VideoConferenceFragment.OnFragmentInteractionListener {

    /**
     * Request code for the camera capture. onActivityResult restarts the conference camera for
     * this code whatever the result, and scans the file only on RESULT_OK.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_TAKE_PHOTO = 1;

    Toolbar toolbar;
    ImageView img;
    private View botones_terminos;
    private SettingApp settings;
    /**
     * Set by createImageFile as "file:" plus the absolute path, and parsed back into a path by
     * galleryAddPic. Being static, it is shared by every instance of the activity and lives as
     * long as the process.
     */
    static String mCurrentPhotoPath;
    /**
     * Request code used by openGallery and matched in onActivityResult to resolve the picked
     * image's file path.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int SELECT_PICTURE = 1;
    private static final int REQ_CODE_PICK_IMAGE = 100;
    /**
     * Read by onBackPressed only when the video conference is the top entry: back then closes the
     * waiting video, unless vcChat is also true.
     */
    public Boolean layoutVideoWait = false;
    /**
     * When true and the video conference is on top, back closes its chat; this check wins over
     * layoutVideoWait.
     */
    public Boolean vcChat = false;

    /**
     * Releases the video conference camera before the capture app opens. onActivityResult restarts
     * it and, on RESULT_OK, has the new photo scanned; without a capture app or a file it restarts
     * at once. The video conference fragment must be added under its class name tag.
     */
    public void takePicture(){
        FragmentManager fragmentManager = getFragmentManager();
        VideoConferenceFragment fragmentoVc = (VideoConferenceFragment) fragmentManager.findFragmentByTag(VideoConferenceFragment.class.getName());
        fragmentoVc.detenerCamaraVc();
        dispatchTakePictureIntentWithDirectory();
    }



    /**
     * The picker's result returns to onActivityResult under SELECT_PHOTO with the chosen image's
     * content URI in the intent data.
     */
    public void openGallery(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Needs createImageFile to have run first. Parsing "file:/dir/JPEG_x.jpg" as a URI gives the
     * path "/dir/JPEG_x.jpg" back, which is wrapped again as a file URI for the media scanner
     * broadcast so the picture reaches the device's media index.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(Uri.parse(mCurrentPhotoPath).getPath());
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void dispatchTakePictureIntentWithDirectory() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture is skipped when no app handles ACTION_IMAGE_CAPTURE. It is also skipped
        // silently when the file cannot be created. Either way the camera goes on again below.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                return;
            }
        }
        iniciarCamaraVc();
    }

    /**
     * Looks the conference fragment up by its class-name tag, the tag replaceFragment gives it, so
     * the fragment must currently be added.
     */
    private void iniciarCamaraVc() {
        FragmentManager fragmentManager = getFragmentManager();
        VideoConferenceFragment fragmentoVc = (VideoConferenceFragment) fragmentManager.findFragmentByTag(VideoConferenceFragment.class.getName());
        fragmentoVc.iniciarCamaraVc();
    }

    /**
     * The stamp has one-second resolution, and createTempFile inserts a generated number between
     * prefix and suffix, so two captures in the same second still get distinct names, as in
     * "JPEG_<stamp>_<digits>.jpg". An IOException here, for example when the pictures directory
     * cannot be written, is swallowed by the caller, which then restarts the conference camera.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The base class sees every result first; the camera restart below runs before the result
        // code is checked.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The video conference camera comes back after a capture, cancelled or not.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            iniciarCamaraVc();
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    galleryAddPic();
                    break;
                case SELECT_PHOTO:
                    // For SELECT_PHOTO the data holds the content URI of the picked image.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Maps the picked content URI to a file path through the MediaStore DATA
                    // column. Without a cursor or a row there is nothing to read.
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    if (cursor == null) {
                        break;
                    }
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();
                    // decodeFile returns null when the path cannot be read or decoded, rather than
                    // throwing.
                    Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath);

                    break;
            }
        }
    }

    /**
     * Starts a capture without EXTRA_OUTPUT, so no file is created and mCurrentPhotoPath is not
     * updated; it also leaves the conference camera running.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Returns the length of the word given to the constructor, as in "hola" giving 4; the word
     * must not be null or call throws.
     */
    public static class WordLengthCallable implements Callable {
        private String word;

        public WordLengthCallable(String word) {
            this.word = word;
        }

        public Integer call() {
            return word.length();
        }
    }

    /**
     * Shows a confirm dialog whose OK button reads "CONTINUAR". On OK it dismisses the dialog,
     * sends a payment update with the in-process status, then sets the item and starts the PayPal
     * charge. On cancel it sends the canceled status instead. Both paths and the display itself
     * are logged. The parameters are final because the anonymous listener reads them.
     */
    public void mostrarMensajeDialogoPago(String mensaje, final String monto,final String moneda,final String producto,final PayPalPaymentMC paypalPago) {
        final DialogInformation msjInfo = new DialogInformation().newInstance();
        msjInfo.setContent(mensaje);
        msjInfo.setCancelOkButtons();
        msjInfo.setTextOkButton("CONTINUAR");
        msjInfo.setDialogInformationListener(new DialogInformation.DialogInformationListener() {
            @Override
            public void setDialogOnClickListener(boolean type) {
                // A new waiting dialog is built on every click from the application context.
                final ProgressDialog esperaPago = new ProgressDialog(getApplicationContext());
                if(type){
                    msjInfo.dismiss();
                    esperaPago.show();

                    // The waiting dialog closes after a fixed 1500 ms, independent of when the
                    // update or the charge finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            esperaPago.dismiss();
                        }
                    }, 1500);
                    // The accept update passes seven values, with the last four left empty.
                    PayPalPaymentMC.InsertaActualizaPago servicioFactura = new PayPalPaymentMC.InsertaActualizaPago(getApplicationContext(), PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                    servicioFactura.execute(getString(R.string.paymentUpdateProcess), monto, moneda, "", "", "","");
                    paypalPago.setArticuloACobrar(monto, moneda, producto);
                    paypalPago.Cobrar();
                    LogManager.Logger.sendLogScreen("PayPal");
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "Acepto");
                }
                else
                {
                    // The cancel update passes five values, with the last two empty, and starts no
                    // charge.
                    PayPalPaymentMC.InsertaActualizaPago servicioFactura = new PayPalPaymentMC.InsertaActualizaPago(getApplicationContext(), PayPalPaymentMC.PagoServicio.ACTUALIZAR, null);
                    servicioFactura.execute(getString(R.string.paymentUpdateCanceled), monto, moneda, "", "");
                    LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "NoAcepto");
                    LogManager.Logger.sendLogScreen("NoPayPal");
                }
            }
        });

        LogManager.Logger.sendLogEvent("VideoConferencia", "Pago", "MensajePago");
        LogManager.Logger.sendLogScreen("MensajePayPal");
        msjInfo.show(getFragmentManager(), "info");
    }

    /**
     * Only type 1, the password-reset email notice, shows anything; any other value returns
     * without a dialog.
     */
    public void mostrarMensajeDialogo(int tipo)
    {
        DialogInformation info;

        switch(tipo){
            case 1:
                info = new DialogInformation().newInstance();
                info.setTitulo("Aviso");
                info.setContent("Se le ha enviado un correo con el procedimiento para actualizar la contraseña.");
                info.show(getFragmentManager(), "info");

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and its central image can be found.
        setContentView(R.layout.plantilla);

        settings = new SettingApp();
        toolbar = (Toolbar) findViewById(R.id.toolbar_beldero);
        img = (ImageView) this.toolbar.findViewById(R.id.img_central);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Without extras no fragment is placed, and the container stays empty.
        Bundle item = getIntent().getExtras();

        if (item != null) {
            // Missing boolean keys read as false.
            boolean irLoguin = item.getBoolean("ir_a_loguin");
            boolean registrar = item.getBoolean("registro_paciente");
            boolean autologin = item.getBoolean("main_fragment");

            // A non-empty origin opens the splash screen and finishes this activity, but finish
            // does not return, so the screen choice below still runs.
            if (item.getString("origin") != null
                    && !TextUtils.isEmpty(item.getString("origin"))) {
                Intent mainIntent = new Intent(this, SplashActivity.class);
                startActivity(mainIntent);
                finish();
            }


            // Only "main_fragment" true with "ir_a_loguin" false skips the login. Then
            // "registro_paciente" picks registration, and otherwise processUser runs, since
            // autologin is already true inside this branch. Every other combination lands on the
            // login fragment.
            if (!irLoguin && autologin) {
                if (registrar)
                    replaceFragment(new RegistroPacienteFragment());
                else {
                    if (autologin) processUser();
                    else
                        replaceFragment(new LoginPacienteFragment());
                }
            } else {
                replaceFragment(new LoginPacienteFragment());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first leaves the options menu without items.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Reads the shared login info. Unaccepted terms open TerminosActivity without placing any
     * fragment here. A pending password change opens the change screen seeded with the remembered
     * password, and otherwise the main screen is shown.
     */
    private void processUser() {
        if (!LoginInfoApp.getLoginInfo().aceptoTerminos) {
            Intent mainIntent = new Intent(this, TerminosActivity.class);
            startActivity(mainIntent);
        } else if (LoginInfoApp.getLoginInfo().changePassword) {
            replaceFragment(new CambioClaveFragment().newInstance(VCHISuite.AutenticationSuite.getUserPasswordRemember()));
        } else replaceFragment(new MainFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void cancelarNotificaciones(Context context) {
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notifications this app has posted.
        notifManager.cancelAll();
    }

    /**
     * The MaterialEditText wins when both are given; if it is null, the plain EditText must be
     * non-null.
     */
    public void ocultarTeclado(MaterialEditText editText, EditText edittext) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
        }
    }

    /**
     * The class name serves as both tag and back-stack name, which lets later calls find an
     * existing entry with popBackStackImmediate. For example, with stack [Login], going to
     * RegistroPaciente clears nothing, finds no entry of that name, adds one, and leaves [Login,
     * RegistroPaciente].
     */
    public void replaceFragment(Fragment newFragment) {
        String backStateName = newFragment.getClass().getName();
        String fragmentTag = backStateName;
        // Stays true when the video conference is on top, so no named back-stack entry is added
        // for that replacement.
        boolean fragmentPopped = true;

        try {

            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();

            // getCurrentFragment returns an empty string rather than null, so this holds for an
            // empty stack as well as for any top entry other than the video conference.
            if (getCurrentFragment() != null && !getCurrentFragment().equals(VideoConferenceFragment.class.getName())) {
                if (manager.getBackStackEntryCount() > 1 ||
                        backStateName.equals(TerminosUsoFragment.class.getName()) ||
                        backStateName.equals(MainFragment.class.getName()) ||
                        backStateName.equals(LoginPacienteFragment.class.getName())) {

                    // Terms, main and login act as roots: going to one of them, or leaving a stack
                    // deeper than one entry, empties the whole back stack first.
                    manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Returns true when an entry with this name was still on the stack, which stops
                // the same screen from being added twice.
                fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

            }
            if (getCurrentFragment() == null) {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (!backStateName.equals(LoginPacienteFragment.class.getName())) {
                    fragmentPopped = manager.popBackStackImmediate(MainFragment.class.getName(), 0);
                } else {
                    fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
                }
            }

        /* Si el fragmentPopped es false y manager.findFragmentByTag es nulo, entonces
        el fragmento actual no se ha agregado a la pila */
            if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) {
                // Only a screen not already on the stack and not yet attached under its tag gets a
                // named entry.
                ft.addToBackStack(backStateName);
            }

            if (!settings.isAppForeground()) {
                // An entry added here has no name, which getCurrentFragment later reads as an
                // empty string.
                ft.addToBackStack(null);
            }

            ft.replace(R.id.framecontenido, newFragment, fragmentTag);
            // Commits even after the state has been saved, where commit would throw; this
            // transaction may then be lost on restore.
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            // Any failure falls back to the login screen. Excluding login itself stops the
            // recursion when login is the fragment that failed.
            if (!backStateName.equals(LoginPacienteFragment.class.getName()))
                replaceFragment(new LoginPacienteFragment());
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public void hideActionBar() {

        // getSupportActionBar is only set when onCreate found the toolbar.
        getSupportActionBar().hide();
    }


    public void showActionBar() {

        getSupportActionBar().show();
    }

    /**
     * An empty title hides the title and shows the central image, as in "" showing the image. A
     * non-empty title is shown and the image hidden. titulo and mostrarHome must not be null, and
     * nothing changes when the action bar or image is missing.
     */
    public void setActionBar(String titulo, Boolean mostrarHome) {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && img != null) {

            actionBar.setDisplayHomeAsUpEnabled(mostrarHome);
            actionBar.setHomeButtonEnabled(mostrarHome);
            boolean mostrarTitulo = titulo.length() > 0 ? true : false;
            actionBar.setDisplayShowTitleEnabled(mostrarTitulo);

            if (mostrarTitulo) {

                actionBar.setTitle(titulo);
                img.setVisibility(View.GONE);
            } else {

                img.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each call inflates a new bar and adds it over the content, aligned to the bottom. The field
     * keeps only the last one, which onBackPressed hides when leaving the terms.
     */
    public View setButtonsTerminos() {

        botones_terminos = getLayoutInflater().inflate(R.layout.terminos_buttons, null);
        botones_terminos.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addContentView(botones_terminos, params);

        return botones_terminos;
    }

    /**
     * Método encargado de detectar el botón atrás de android
     */
    @Override
    public void onBackPressed() {
        // The checks run in order, and the first match decides. For example, [Login, Registro]
        // simply pops back to Login, while a single TerminosUso entry hides the terms buttons and
        // replaces with login.
        FragmentManager fm = getFragmentManager();

        if (fm.getBackStackEntryCount() > 1
                && getCurrentFragment() != null && !getCurrentFragment().isEmpty()
                && !getCurrentFragment().equals(VideoConferenceFragment.class.getName())) {

            // A normal pop is used only with more than one entry and a named top that is not the
            // video conference.
            fm.popBackStack();
        } else if (getCurrentFragment() != null && !getCurrentFragment().isEmpty()
                && (getCurrentFragment().equals(TerminosUsoFragment.class.getName())
                || getCurrentFragment().equals(RegistroPacienteFragment.class.getName())
                || getCurrentFragment().equals(CambioClaveFragment.class.getName()))) {

            if (botones_terminos != null) {
                botones_terminos.setVisibility(View.GONE);
            }
            replaceFragment(new LoginPacienteFragment());
        } else if (getCurrentFragment() != null && !getCurrentFragment().isEmpty()
                && (getCurrentFragment().equals(RegistroDependienteFragment.class.getName()))) {
            replaceFragment(new MainFragment());
        } else if (getCurrentFragment() != null && !getCurrentFragment().isEmpty()
                && (getCurrentFragment().equals(VideoConferenceFragment.class.getName())) && vcChat) {
            // Back during chat closes the chat but keeps the conference, and a failure sends the
            // task to the background instead.
            try {
                Fragment f = fm.findFragmentById(R.id.framecontenido);
                if (f instanceof VideoConferenceFragment) {
                    VideoConferenceFragment videoConferenceFragment = (VideoConferenceFragment) f;
                    videoConferenceFragment.closeChatVC();
                }
            } catch (Exception ex) {
                LogManager.Logger.sendLogException("Plantilla.onBackPressed", ex);
                ex.printStackTrace();
                this.moveTaskToBack(true);
            }


        } else if (getCurrentFragment() != null && !getCurrentFragment().isEmpty()
                && (getCurrentFragment().equals(VideoConferenceFragment.class.getName())) && layoutVideoWait) {
            try {
                Fragment f = fm.findFragmentById(R.id.framecontenido);
                if (f instanceof VideoConferenceFragment) {
                    VideoConferenceFragment videoConferenceFragment = (VideoConferenceFragment) f;
                    // The waiting-video close is recorded in the log container before closing it
                    // and showing the waiting message.
                    LogContainer.getLogContainer().add(VideoConferenceFragment.crearTraza("Se cierra el video de espera."));
                    videoConferenceFragment.closeVideoWait();
                    videoConferenceFragment.mostrarMensajeMientrasEsperas();
                }
            } catch (Exception ex) {
                LogManager.Logger.sendLogException("Plantilla.onBackPressed", ex);
                ex.printStackTrace();
                this.moveTaskToBack(true);
            }
        }
        else {
            // The activity is kept alive: its task moves to the background rather than finishing.
            this.moveTaskToBack(true);
        }
    }

    /**
     * Returns the name of the top back-stack entry, or an empty string for an empty stack or an
     * unnamed entry; never null. Since replaceFragment names entries by class name, callers
     * compare the result with Class.getName. Replacements made without a named entry are not
     * reflected, so the result can differ from the fragment shown.
     */
    private String getCurrentFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        String currentFragmentName = "";
        int backCount = fragmentManager.getBackStackEntryCount();

        if (backCount > 0) {
            currentFragmentName = fragmentManager
                    .getBackStackEntryAt(
                            fragmentManager.getBackStackEntryCount() - 1)
                    .getName();
        }
        if (currentFragmentName == null) {
            currentFragmentName = "";
        }
        return currentFragmentName;
    }

}
