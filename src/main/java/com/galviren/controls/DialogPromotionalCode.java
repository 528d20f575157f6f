/*
 * Asks for a promotional code in a non-cancelable dialog with an optional title, a message, an OK
 * button and a cancel button that is hidden unless requested. Settings except the cancel-button
 * flag are static, so setters must run after newInstance and before onCreateDialog. OK reports
 * true with the entered code, or "0" when the field is empty, and leaves the dialog open. Cancel
 * reports false with "0" and dismisses. onDismiss and onDestroy clear the static listener.
 */
package com.galviren.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.galviren.library.log.LogManager;

public class DialogPromotionalCode extends DialogFragment {

    /**
     * Recreated on each onCreateDialog call.
     */
    static AlertDialog.Builder dialogo;
    /**
     * Holds the last non-empty code confirmed with OK; it is shared by every instance.
     */
    static String codigoPromocional;
    static Boolean withTitle;
    static String title;
    static String mensaje;
    static String textoCancel;
    /**
     * Stays null until setTextOkButton is called, and then the layout's label is used.
     */
    static String textoOk;
    private Context mContext;
    /**
     * Static, so one listener serves every instance.
     */
    static DialogPromotionalCodeListener listener;
    /**
     * Per-instance, so setCancelOkButtons must be called on the fragment that is shown.
     */
    boolean botonesCancelOk = false;


    /**
     * Resets only the cancel text and title flag, which onCreateDialog reads without null checks.
     * Title, message and OK text keep values from earlier uses. setCancelable(false) blocks back
     * and outside taps.
     */
    public DialogPromotionalCode newInstance(Context context) {
        DialogPromotionalCode f = new DialogPromotionalCode();
        f.setCancelable(false);
        textoCancel = "";
        mContext =context;
        withTitle = true;
        return f;
    }

    /**
     * The listener is static, so clearing it here drops it for every instance. It is cleared when
     * the dialog goes away, not on pause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the listener once the dialog closes.
        super.onDismiss(dialog);
        if (listener != null) {
            listener = null;
        }
    }


    public void setTitulo(String titulo) {
        title = titulo;
    }

    /**
     * Shown through the builder's setMessage, above the custom view, not inside the layout.
     */
    public void setContent(String msj) {
        mensaje = msj;
    }

    public void setCancelOkButtons() {
        botonesCancelOk = true;
    }

    public void setTextOkButton(String text) {
        textoOk = text;
    }


    public interface DialogPromotionalCodeListener {
        void setDialogOnClickListener(boolean confirm, String promoCode);
    }

    /**
     * Replaces the listener for every instance, because the field is static.
     */
    public void setDialogInformationListener(DialogPromotionalCodeListener dialogListener) {
        listener = dialogListener;
    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }

    /**
     * On an exception the error is only logged, and the returned dialog lacks the custom view but
     * has an OK button that closes it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);
        // Requires an attached fragment, since getActivity() supplies the context.
        dialogo = new AlertDialog.Builder(getActivity());

        try {

            dialogo.setCancelable(false);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because setView gives it its container.
            View dialogInformationPromoCode = inflater.inflate(R.layout.dialog_promotional_code, null);
            TextView titulo = (TextView) dialogInformationPromoCode.findViewById(R.id.titulo);
            // The code entry field; it is final so the OK handler can read it.
            final MaterialEditText content = (MaterialEditText) dialogInformationPromoCode.findViewById(R.id.content);
            Button btnOk = (Button) dialogInformationPromoCode.findViewById(R.id.btn_terminos_aceptar);
            Button btnCancel = (Button) dialogInformationPromoCode.findViewById(R.id.btn_terminos_cancelar);
            // An empty cancel text keeps the label the layout defines.
            if (!textoCancel.equals("")) {
                btnCancel.setText(textoCancel);
            }
            // Hidden until botonesCancelOk brings it back below.
            btnCancel.setVisibility(View.GONE);
            // Title, message and OK text show only once set; unset, the layout's own stay.
            if (!withTitle) {
                titulo.setVisibility(View.GONE);
            } else if (title != null) {
                titulo.setText(title);
            }
            if (mensaje != null) {
                dialogo.setMessage(mensaje);
            }
            if (textoOk != null) {
                btnOk.setText(textoOk);
            }

            // OK never dismisses, so the listener or caller has to close the dialog, for example
            // after checking the code.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty code is reported as "0"
                    if(!content.getText().toString().equals("")){
                        // Stored statically before the callback, so it stays readable after the
                        // dialog is gone.
                        codigoPromocional= content.getText().toString();
                        if (listener !=null){
                            listener.setDialogOnClickListener(true,codigoPromocional);
                        }
                    }else{
                        if (listener !=null){
                            listener.setDialogOnClickListener(true,"0");
                        }
                    }
                }
            });

            // Cancel always reports "0", the same value OK sends for an empty field, so only the
            // boolean tells them apart.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener !=null){
                        listener.setDialogOnClickListener(false,"0");
                    }
                    dismiss();
                }
            });

            // Revealed after both click listeners are attached.
            if(botonesCancelOk){
                btnCancel.setVisibility(View.VISIBLE);
            }

            // Reached only when every step above succeeded.
            dialogo.setView(dialogInformationPromoCode);

        } catch (final Exception e) {
            LogManager.Logger.sendLogException("DialogInformationError", e);
            e.printStackTrace();
            // Without its view the dialog has no buttons: OK lets the user close it.
            dialogo.setPositiveButton(android.R.string.ok, null);
        }

        return dialogo.create();

    }

    /**
     * Read only in onCreateDialog; "" keeps the layout's label.
     */
    public void setTextCancelButton(String textCancelButton) {
        textoCancel = textCancelButton;
    }

}
