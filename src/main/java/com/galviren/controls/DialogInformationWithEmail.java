/*
 * Shows a non-cancelable dialog that asks for an email address, with an optional title, a message,
 * an OK button and a cancel button that is hidden unless requested. All settings except the
 * cancel-button flag live in static fields, so newInstance resets some of them and the setters
 * must run before onCreateDialog reads them. OK passes only when the field is non-empty and
 * Texts.Email.isValid accepts it; it then hands true and the text to the static listener and
 * dismisses. Cancel hands false and "" and dismisses, and both onDismiss and onDestroy clear the
 * listener afterwards.
 */
package com.galviren.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.beldero1.R;
import com.galviren.library.log.LogManager;
import com.galviren.utilities.validators.Texts;

public class DialogInformationWithEmail extends DialogFragment {

    /**
     * Replaced by a new builder on every onCreateDialog call, so it only ever holds the dialog
     * being built.
     */
    static AlertDialog.Builder dialogo;
    /**
     * Static settings are shared by every instance, so a setter or newInstance call changes
     * whichever dialog is created next, not just the one it was called on.
     */
    static Boolean withTitle;
    static String title;
    static String mensaje;
    static String textoCancel;
    static String textoOk;
    static DialogInformationListenerWithEmail listener;
    /**
     * Per-instance, unlike the other settings, so setCancelOkButtons must be called on the same
     * fragment that is shown.
     */
    boolean botonesCancelOk = false;


    /**
     * Called on an existing instance, it returns a fresh fragment but resets the shared static OK
     * text, cancel text and title flag. Title, message and listener keep earlier values, so
     * setters go after this call. setCancelable(false) stops back and outside taps from closing
     * the dialog.
     */
    public DialogInformationWithEmail newInstance() {
        DialogInformationWithEmail f = new DialogInformationWithEmail();
        f.setCancelable(false);
        textoOk = "OK";
        textoCancel = "";
        withTitle = true;
        return f;
    }

    /**
     * The listener is static, so clearing it here drops it for every instance; set it again before
     * the dialog is used. It is cleared when the dialog goes away, not on pause.
     */
    @Override
    public void onDestroy() {
        // Clearing here too covers a fragment destroyed without its dialog being dismissed.
        super.onDestroy();
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Both buttons call the listener before dismiss(), so the callback always runs before this
     * clears it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener = null;
        }
    }


    /**
     * Shown only while withTitle is true.
     */
    public void setTitulo(String titulo) {
        title = titulo;
    }

    public void setContent(String msj) {
        mensaje = msj;
    }

    /**
     * Only records the request; the cancel button is revealed during onCreateDialog.
     */
    public void setCancelOkButtons() {
        botonesCancelOk = true;
    }

    /**
     * Must be set before the dialog is created; newInstance resets it to "OK".
     */
    public void setTextOkButton(String text) {
        textoOk = text;
    }

    public interface DialogInformationListenerWithEmail {
        void setDialogOnClickListener(boolean confirm, String email);
    }

    /**
     * Stored statically, so it replaces any listener set through another instance.
     */
    public void setDialogInformationListener(DialogInformationListenerWithEmail dialogListener) {
        listener = dialogListener;
    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }

    /**
     * An exception while building the view is logged and shown as a toast, and the builder still
     * returns a dialog, just without the custom view but with an OK button that closes it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);
        // Requires the fragment to be attached, since getActivity() supplies the builder's
        // context.
        dialogo = new AlertDialog.Builder(getActivity());

        try {

            // The builder needs its own flag as well, since the AlertDialog it creates is what
            // receives back presses and outside taps.
            dialogo.setCancelable(false);


            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because setView gives it its container.
            View dialogInformation = inflater.inflate(R.layout.dialoginformation_with_email, null);
            TextView titulo = (TextView) dialogInformation.findViewById(R.id.titulo);
            TextView content = (TextView) dialogInformation.findViewById(R.id.content);
            Button btnOk = (Button) dialogInformation.findViewById(R.id.btn_terminos_aceptar);
            final MaterialEditText editTextCorreoUsuario = (MaterialEditText) dialogInformation.findViewById(R.id.usernameEditText);
            btnOk.setText(textoOk);
            Button btnCancel = (Button) dialogInformation.findViewById(R.id.btn_terminos_cancelar);
            // An empty cancel text keeps the label the layout defines. newInstance must have run
            // first, since a null textoCancel or withTitle would throw here and fall into the
            // catch block.
            if (!textoCancel.equals("")) {
                btnCancel.setText(textoCancel);
            }
            // Hidden by default and shown again only when botonesCancelOk was set.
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
                    boolean error = false;
                    // If the format check below also fails, its message replaces this one, since
                    // both call setError on the same field.
                    if (editTextCorreoUsuario.getText().length() == 0) {
                        editTextCorreoUsuario.requestFocus();
                        editTextCorreoUsuario.setError(getText(R.string.datosIncompletos));
                        error = true;
                    }

                    if (!Texts.Email.isValid(editTextCorreoUsuario.getText().toString())) {
                        editTextCorreoUsuario.requestFocus();
                        editTextCorreoUsuario.setError(getText(R.string.correoincorrecto));
                        error = true;
                    }

                    // A valid email is reported to the listener, if any, and closes the dialog.
                    if (!error) {
                        if (listener != null) {
                            listener.setDialogOnClickListener(true,editTextCorreoUsuario.getText().toString());
                        }
                        dismiss();
                    }
                }
            });

            // A cancel sends false with an empty string, so listeners must check the flag before
            // using the email.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.setDialogOnClickListener(false,"");
                    }
                    dismiss();
                }
            });

            // Revealed after both click listeners are attached, so a visible cancel button always
            // works.
            if (botonesCancelOk) {
                btnCancel.setVisibility(View.VISIBLE);
            }

            // Reached only when every step above succeeded; otherwise the catch block builds the
            // fallback dialog.
            dialogo.setView(dialogInformation);

        } catch (final Exception e) {
            // Uses the application context for the toast, so it still shows even after the dialog
            // is gone.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.Disculpe_Error), Toast.LENGTH_LONG).show();
            LogManager.Logger.sendLogException("DialogInformationError", e);
            e.printStackTrace();
            // Without its view the dialog has no buttons: OK lets the user close it.
            dialogo.setPositiveButton(android.R.string.ok, null);
        }

        // Returns a dialog on both paths, the full view or the fallback.
        return dialogo.create();

    }

    /**
     * Read only in onCreateDialog, so it must be set beforehand; "" keeps the layout's label.
     */
    public void setTextCancelButton(String textCancelButton) {
        textoCancel = textCancelButton;
    }

}
