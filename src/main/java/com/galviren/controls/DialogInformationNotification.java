/*
 * Shows a non-cancelable notice built from a layout with a title, a message, an OK button and a
 * cancel button that is hidden unless enabled. Texts and the listener are static fields shared by
 * every instance and set through the setters before showing. OK reports 1 and cancel reports 2 to
 * the listener, then each closes the dialog, which clears the listener.
 */
package com.galviren.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.beldero1.R;
import com.galviren.library.log.LogManager;

public class DialogInformationNotification extends DialogFragment {

    /**
     * Shared by all instances: setting a text or the listener through one dialog changes it for
     * every dialog of this class.
     */
    static AlertDialog.Builder dialogo;
    static String mensaje;
    static String textoOk;
    static String textoCancel;
    static Boolean withTitle;
    static String title;
    boolean botonesCancelOk = false;
    static DialogInformationListener listener;
    private boolean mediPunto;
    private boolean autoLogOut;

    /**
     * Returns a new dialog and resets the shared OK and cancel texts and the title flag; title and
     * mensaje keep their previous values.
     */
    public DialogInformationNotification newInstance() {

        DialogInformationNotification dialog = new DialogInformationNotification();
        dialog.setCancelable(false);
        textoOk = "OK";
        textoCancel = "";
        withTitle = true;
        return dialog;
    }

    public interface DialogInformationListener {
        public void setDialogOnClickListener(int option);
    }

    /**
     * The shared listener is dropped when the dialog goes away, not on pause, so clicks after the
     * host resumes still reach it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Nulls the static listener on every close, which is why the click handlers call it before
     * dismiss().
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

    /**
     * The only way to make the cancel button visible; it is hidden by default during dialog
     * creation.
     */
    public void setCancelOkButtons() {
        botonesCancelOk = true;
    }

    public void setTextOkButton(String text) {
        textoOk = text;
    }

    public void setTextCancelButton(String textCancelButton) {
        textoCancel = textCancelButton;

    }

    /**
     * Stores the listener in the static field, replacing the one used by any other open dialog of
     * this class.
     */
    public void setDialogInformationListener(DialogInformationListener listener) {

        this.listener = listener;

    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        dialogo = new AlertDialog.Builder(getActivity());

        //Validar para saber si es medipunto o no
        SharedPreferences shared = getActivity().getSharedPreferences("preferencesMedipunto", Context.MODE_PRIVATE);
        mediPunto = shared.getBoolean("esMedipunto", false);
        autoLogOut = shared.getBoolean("autoLogOut", false);

        // On any failure a toast and a log entry are produced. The dialog is then still created,
        // without the custom view but with an OK button that closes it.
        try {
            dialogo.setCancelable(false);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialoginformation, null);

            TextView titulo = (TextView) dialogView.findViewById(R.id.titulo);
            TextView content = (TextView) dialogView.findViewById(R.id.content);

            Button btnOk = (Button) dialogView.findViewById(R.id.btn_terminos_aceptar);
            btnOk.setText(textoOk);

            Button btnCancel = (Button) dialogView.findViewById(R.id.btn_terminos_cancelar);
            // An empty label keeps the layout's text. The button is hidden immediately afterwards
            // and shown again only when cancel buttons were requested.
            if (!textoCancel.equals("")) {
                btnCancel.setText(textoCancel);
            }
            btnCancel.setVisibility(View.GONE);

            if (withTitle) {
                titulo.setText(title);
            } else {
                titulo.setVisibility(View.GONE);
            }

            content.setText(mensaje);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setDialogOnClickListener(1);
                    }
                    dismiss();

                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.setDialogOnClickListener(2);
                    }
                    dismiss();

                }
            });


            // botonesCancelOk is an instance field, so it must be set on the same object that is
            // shown.
            if (botonesCancelOk) {
                btnCancel.setVisibility(View.VISIBLE);
            }

            dialogo.setView(dialogView);
        } catch (Exception ex) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Disculpe_Error), Toast.LENGTH_LONG).show();
            LogManager.Logger.sendLogException("DialogInformationError", ex);
            ex.printStackTrace();
            // The fallback dialog has no custom view; its OK button has no handler, so it only
            // closes the dialog and reports nothing to the listener.
            dialogo.setPositiveButton(android.R.string.ok, null);
        }

        return dialogo.create();
    }


}
