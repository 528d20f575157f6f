/*
 * Builds a non-cancelable alert dialog from a custom layout with up to three buttons (OK, cancel,
 * wait). Its texts, title and message come from class-wide static fields that must be set before
 * the dialog is shown. Each button logs a trace with its label and reports a code to the single
 * static listener: 1 for OK, 2 for cancel, 3 for wait. The cancel button also routes the host by
 * its label: to the inquiry screen, to the home screen, or out of the session, either by ending
 * the process or by returning to patient login. Because the listener and texts are static, every
 * instance shares them, and dismissing any one of them clears the listener.
 */
package com.galviren.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.HomeActivity;
import com.beldero.beldero1.ui.InquiryActivity;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.beldero.beldero1.ui.VideoConferenciaActivity;
import com.beldero.beldero1.ui.fragments.VideoConferenceFragment;
import com.galviren.library.business.VCHISuite;
import com.galviren.library.log.LogContainer;
import com.galviren.library.resource.Configuration;

public class DialogInformationCustom extends DialogFragment {

    /**
     * Serves two roles: it is the argument key that carries the queue id into the dialog, and the
     * extra key under which that id is forwarded to InquiryActivity.
     */
    private static final String IDFILAPACIENTE = "IdFilaPaciente";

    /**
     * Static fields here are shared by every instance of this class. Setting a value on one dialog
     * changes it for any other dialog, and title and mensaje keep their last values across dialogs
     * because newInstance does not reset them.
     */
    static AlertDialog.Builder dialogo;
    static String mensaje;
    static String textoOk;
    static String textoCancel;
    static String textoWait;
    static Boolean withTitle;
    static String title;
    static String localIdFilaPaciente;
    /**
     * Read from the "payment" argument only when no queue id is supplied; when true, the wait
     * button leaves the dialog open.
     */
    boolean comingFromPayment = false;
    Handler handler;
    Runnable r;
    boolean botonesCancelOk = false;
    boolean withWaitButton = true;
    static DialogInformationCustomListener listener;
    private boolean autologout;
    private SharedPreferences shared;


    /**
     * Creates and returns a separate dialog, resetting the shared button texts and the title flag.
     * Instance settings such as withWaitButton must be applied to the returned object, while
     * static ones apply to every dialog of this class.
     */
    public DialogInformationCustom newInstance() {

        DialogInformationCustom dialog = new DialogInformationCustom();
        dialog.setCancelable(false);
        textoOk = "OK";
        textoCancel = "";
        textoWait = "";
        withTitle = true;
        autologout = false;
        return dialog;
    }

    public interface DialogInformationCustomListener {
        void setDialogOnClickListener(int option);
    }

    /**
     * The shared listener is dropped when the dialog goes away, not on pause, so a click after the
     * host pauses and resumes still reaches it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Runs on each dismiss(), so the shared listener is cleared right after a button's callback. A
     * new listener must be set before the next dialog is shown.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener = null;
        }
    }

    public void setTitulo(String titulo) {
        title = titulo;
    }


    public void setContent(String msj) {
        mensaje = msj;
    }

    public void setCancelOkButtons() {
        botonesCancelOk = true;
    }

    public void setTextOkButton(String text) {
        textoOk = text;
    }

    public void setTextCancelButton(String textCancelButton) {
        textoCancel = textCancelButton;

    }

    public void setTextWaitButton(String textWaitButton) {
        textoWait = textWaitButton;

    }

    /**
     * Writes the class-wide listener even though it is called on an instance, so the last caller's
     * listener receives clicks from any open dialog of this class.
     */
    public void setDialogInformationCustomListener(DialogInformationCustomListener listener) {

        this.listener = listener;

    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }

    public void setWithWaitButton(Boolean wait) {
        withWaitButton = wait;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        dialogo = new AlertDialog.Builder(getActivity());
        dialogo.setCancelable(false);

        // Kept so that the cancel handler can later read the "autoLogOut" flag.
        shared = getActivity().getSharedPreferences("preferencesMedipunto", Context.MODE_PRIVATE);

        // The queue id takes precedence. For example, arguments {IdFilaPaciente:"7", payment:true}
        // store "7" and leave comingFromPayment false, whereas arguments {payment:true} alone set
        // it to true.
        if (getArguments() != null) {

            if (getArguments().containsKey(IDFILAPACIENTE)) {
                localIdFilaPaciente = getArguments().getString(IDFILAPACIENTE);
            } else {
                comingFromPayment = getArguments().getBoolean("payment");
            }
        }


        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialoginformation_custom, null);

        TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
        if (withTitle) {
            titulo.setText(title);
        } else {
            titulo.setVisibility(View.GONE);
        }

        TextView content = (TextView) dialogView.findViewById(R.id.content);
        content.setText(mensaje);

        Button btnOk = (Button) dialogView.findViewById(R.id.btn_continue);
        btnOk.setText(textoOk);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogContainer.getLogContainer().add(VideoConferenceFragment.crearTraza(textoOk));

                if (listener != null) {
                    listener.setDialogOnClickListener(1);
                }
                dismiss();

            }
        });

        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        // An empty label leaves whatever text the layout defines for the button.
        if (!textoCancel.equals("")) {
            btnCancel.setText(textoCancel);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogContainer.getLogContainer().add(VideoConferenceFragment.crearTraza(textoCancel));

                if (listener != null) {
                    listener.setDialogOnClickListener(2);
                }
                // The listener is notified before dismiss, because dismissing runs onDismiss,
                // which nulls it.
                dismiss();

                // A "Yes" label is treated as ending the consultation. The rewrite is stored in
                // the shared field, so later dialogs start with that label unless it is reset.
                if (textoCancel.equals("Yes")) {
                    textoCancel = getString(R.string.terminar_consulta);
                }

                // Updates autologout only when the key exists; otherwise it keeps its current
                // value, which is false after newInstance.
                if (shared.contains("autoLogOut")) {
                    autologout = shared.getBoolean("autoLogOut", false);
                }

                // Ending the consultation leads to the inquiry, a logout or the home screen
                if (textoCancel.equals(getString(R.string.terminar_consulta))) {
                    if (VideoConferenceFragment.goInquiry) {
                        Bundle arguments = new Bundle();
                        arguments.putString(IDFILAPACIENTE, localIdFilaPaciente);
                        Intent intent = new Intent(getActivity(), InquiryActivity.class);
                        intent.putExtras(arguments);
                        startActivity(intent);
                        getActivity().finish();
                    } else if (autologout) {
                        cerrarSesionMedipuntoApp();
                    } else {
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } else if (textoCancel.equals(getString(R.string.abandonar_cita))) {

                    // Leaving an appointment logs out when auto-logout is set or when the video
                    // activity's mediPunto flag is on; in every other case the click only
                    // dismisses the dialog.
                    if (autologout || VideoConferenciaActivity.mediPunto) {
                        cerrarSesionMedipuntoApp();
                    }
                }
            }
        });

        Button btnWait = (Button) dialogView.findViewById(R.id.btn_wait);
        // When setWithWaitButton(false) has been called on this instance, the button is hidden and
        // gets no handler.
        if (withWaitButton) {
            if (!textoWait.equals("")) {
                btnWait.setText(textoWait);
            }
            btnWait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogContainer.getLogContainer().add(VideoConferenceFragment.crearTraza(textoWait));

                    if (listener != null) {
                        listener.setDialogOnClickListener(3);
                    }
                    // Coming from payment, the dialog stays open and the listener stays set, so
                    // repeated wait clicks each report 3.
                    if (!comingFromPayment) {
                        dismiss();
                    }

                }
            });
        } else {
            btnWait.setVisibility(View.GONE);
        }

        dialogo.setView(dialogView);
        return dialogo.create();
    }

    // Closes every activity and terminates the process
    private void cerrarMedipuntoApp() {
        getActivity().finishAffinity();
        // finishAffinity closes the task's activities first; the process is then killed, and
        // System.exit follows as well.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    private void cerrarSesionMedipuntoApp() {
        // When this configuration flag is on, the whole app ends. Otherwise, setLoginInfoRemember
        // is called with null, an empty string and false, and the host is replaced by the patient
        // login screen.
        if (Configuration.Connection.getMedipuntoFire()) {
            cerrarMedipuntoApp();
        } else {
            VCHISuite.AutenticationSuite.setLoginInfoRemember(null, "", false);
            Intent intent = new Intent(getActivity(), LoginPacienteActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }


}
