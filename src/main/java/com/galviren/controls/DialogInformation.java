/*
 * Shows a blocking alert built from a custom layout, with a title, a message, an OK button and
 * optional cancel and third buttons, and reports OK or cancel to a DialogInformationListener.
 * Title, message and button texts live in static fields that every instance shares: newInstance
 * resets the button texts and the title flag, the setters fill in values, and onCreateDialog reads
 * them when the dialog is shown. Configure a dialog just before showing it, because configuring
 * another one in between replaces its text. Cancel can also open the login screen when two stored
 * preferences and checkMedipunto are all true.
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.beldero1.R;
import com.beldero.beldero1.ui.LoginPacienteActivity;
import com.galviren.library.log.LogManager;

public class DialogInformation extends DialogFragment {

    DialogInformationListener listener;
    static AlertDialog.Builder dialogo;
    static Boolean withTitle;
    static String mensaje;
    static String title;
    static String textoOk;
    static String textoCancel;
    /**
     * These flags belong to each instance, unlike the static texts. Set them on the object
     * newInstance returns, not on the one used to call it.
     */
    boolean botonesCancelOk = false;
    private boolean mediPunto;
    private boolean checkMedipunto = true;
    private boolean autoLogOut;
    private boolean withThreeButtons = false;
    private boolean verticalButtons = false;

    public boolean isVerticalButtons() {
        return verticalButtons;
    }

    public void setVerticalButtons(boolean verticalButtons) {
        this.verticalButtons = verticalButtons;
    }

    /**
     * Instancia un DialogInformation
     */
    public DialogInformation newInstance() {
        // Returns a new object, not this. setCancelable(false) keeps back and outside taps from
        // closing it. title and mensaje are not reset, so they keep the previous dialog's values
        // until set again.
        DialogInformation dialog = new DialogInformation();
        dialog.setCancelable(false);
        textoOk = "OK";
        textoCancel = "";
        withTitle = true;
        return dialog;
    }


    /**
     * The listener is released when the dialog goes away, not on pause, so a dialog the user comes
     * back to still answers its caller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Drops the listener once the dialog closes. The button handlers call the listener before
     * dismiss(), so the callback still fires.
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

    public void setDialogInformationListener(DialogInformationListener dialogListener) {
        listener = dialogListener;
    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        dialogo = new AlertDialog.Builder(getActivity());
        // Read on every creation, so the cancel redirect follows the current stored values; a
        // missing key counts as false.
        SharedPreferences shared = getActivity()
                .getSharedPreferences("preferencesMedipunto", Context.MODE_PRIVATE);
        mediPunto = shared.getBoolean("esMedipunto", false);
        autoLogOut = shared.getBoolean("autoLogOut", false);
        try {
            dialogo.setCancelable(false);
            View dialogInformation = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialoginformation, null);
            TextView titulo = (TextView) dialogInformation.findViewById(R.id.titulo);
            TextView content = (TextView) dialogInformation.findViewById(R.id.content);
            Button btnOk = (Button) dialogInformation.findViewById(R.id.btn_terminos_aceptar);
            btnOk.setText(textoOk);
            Button btnCancel = (Button) dialogInformation.findViewById(R.id.btn_terminos_cancelar);
            // An empty textoCancel keeps the text set in the layout.
            if (!textoCancel.equals("")) {
                btnCancel.setText(textoCancel);
            }
            // Hidden by default and shown again below only after setCancelOkButtons.
            btnCancel.setVisibility(View.GONE);
            if (withTitle) {
                titulo.setText(title);
            } else {
                titulo.setVisibility(View.GONE);
            }
            content.setText(mensaje);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.setDialogOnClickListener(true);
                    }
                    dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.setDialogOnClickListener(false);
                    }
                    // All three must be true. checkMedipunto starts true, so a caller has to clear
                    // it to stop the redirect for a given dialog.
                    if (mediPunto && autoLogOut && isCheckMedipunto()) {
                        Intent mainIntent = new Intent(getActivity().getApplicationContext(),
                                LoginPacienteActivity.class);
                        startActivity(mainIntent);
                    }
                    dismiss();
                }
            });

            if (botonesCancelOk) {
                btnCancel.setVisibility(View.VISIBLE);
            }
            if (isWithThreeButtons()) {
                Button btnThree = (Button) dialogInformation.findViewById(R.id.btn_three);
                btnThree.setVisibility(View.VISIBLE);

                // The third button only closes the dialog; the listener is not called.
                btnThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            } else {
                Button btnThree = (Button) dialogInformation.findViewById(R.id.btn_three);
                btnThree.setVisibility(View.GONE);
            }

            if (isVerticalButtons()){
                LinearLayout linearButtons = (LinearLayout) dialogInformation.findViewById(R.id.linearButtons);
                linearButtons.setOrientation(LinearLayout.VERTICAL);
            }

            dialogo.setView(dialogInformation);

        } catch (Exception e) {
            // Any exception while inflating or wiring the view shows a toast and reports the
            // exception, then the builder goes on.
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.Disculpe_Error), Toast.LENGTH_LONG).show();
            LogManager.Logger.sendLogException("DialogInformationError", e);
            e.printStackTrace();
            // Without its view the dialog has no buttons: OK lets the user close it.
            dialogo.setPositiveButton(android.R.string.ok, null);
        }

        // In the failure case the builder may have no custom view and holds only what was set
        // before the exception.
        return dialogo.create();
    }


    public void setTextCancelButton(String textCancelButton) {
        textoCancel = textCancelButton;
    }

    public boolean isCheckMedipunto() {
        return checkMedipunto;
    }

    public void setCheckMedipunto(boolean checkMedipunto) {
        this.checkMedipunto = checkMedipunto;
    }

    public boolean isWithThreeButtons() {
        return withThreeButtons;
    }

    public void setWithThreeButtons(boolean withThreeButtons) {
        this.withThreeButtons = withThreeButtons;
    }

    public interface DialogInformationListener {
        void setDialogOnClickListener(boolean aceptar);
    }
}
