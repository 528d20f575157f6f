/*
 * Shows a rich notification dialog: a header title, a label, long text, an image loaded from a URL
 * with Ion, and a call-to-action button. Its content comes from static fields that newInstance
 * resets to "" and the static setters then fill, so the order is newInstance, then setters, then
 * showing the fragment. The button opens urlCalltoAction with an ACTION_VIEW intent when it is
 * non-empty and always dismisses. The static listener field is cleared on pause and on dismiss.
 */
package com.galviren.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.beldero.beldero1.R;

import materialdesign.views.ButtonRectangle;

public class DialogNotificacionCompuesta extends DialogFragment {

    /**
     * Rebuilt on each onCreateDialog call.
     */
    static AlertDialog.Builder dialogo;
    static Boolean withTitle;
    static String title;
    static String labelCallAction;
    /**
     * Passed straight to Ion; newInstance sets it to "".
     */
    static String urlImagen;
    /**
     * An empty value makes the button only close the dialog.
     */
    static String urlCalltoAction;
    static String textoLargo;
    static String botonIr;
    /**
     * Holds a DialogNotificacionCompuesta set through setDialogInformationListener, and is cleared
     * on pause and dismiss.
     */
    static DialogNotificacionCompuesta listener;
    /**
     * Static context handed to Ion; set only by newInstance, which must therefore run before the
     * dialog is created.
     */
    static Context mContext;
    Toolbar toolbar;
    boolean botonesCancelOk = false;

    public static String getTitle() {
        return title;
    }

    /**
     * Static setters write shared state, so they affect whichever instance next builds its dialog.
     */
    public static void setTitle(String title) {
        DialogNotificacionCompuesta.title = title;
    }

    public static String getTextoLargo() {
        return textoLargo;
    }

    public static void setTextoLargo(String textoLargo) {
        DialogNotificacionCompuesta.textoLargo = textoLargo;
    }

    public static String getUrlImagen() {
        return urlImagen;
    }

    public static void setUrlImagen(String urlImagen) {
        DialogNotificacionCompuesta.urlImagen = urlImagen;
    }

    public static String getLabelCallAction() {
        return labelCallAction;
    }

    public static void setLabelCallAction(String labelCallAction) {
        DialogNotificacionCompuesta.labelCallAction = labelCallAction;
    }

    public static String getBotonIr() {
        return botonIr;
    }

    public static void setBotonIr(String botonIr) {
        DialogNotificacionCompuesta.botonIr = botonIr;
    }

    public static String getUrlCalltoAction() {
        return urlCalltoAction;
    }

    public static void setUrlCalltoAction(String urlCalltoAction) {
        DialogNotificacionCompuesta.urlCalltoAction = urlCalltoAction;
    }

    private boolean autoLogOut;
    private boolean mediPunto;

    /**
     * Resets every displayed string to "", so nothing from an earlier notification carries over.
     * The empty call-to-action URL also keeps isEmpty() in the click handler from meeting null.
     */
    public DialogNotificacionCompuesta newInstance(Context context) {
        DialogNotificacionCompuesta f = new DialogNotificacionCompuesta();
        f.setCancelable(false);
        botonIr = "";
        textoLargo = "";
        title = "";
        labelCallAction = "";
        urlImagen = "";
        mContext = context;
        urlCalltoAction = "";
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreateDialog(savedInstanceState);
        dialogo = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because setView gives it its container.
        View dialogNotification = inflater.inflate(R.layout.dialog_notificacion_compuesta, null);
        TextView textoNotificacion = (TextView) dialogNotification.findViewById(R.id.textoLargo);
        TextView labelCalltoAction = (TextView) dialogNotification.findViewById(R.id.labelCalltoAction);
        TextView labelHeader = (TextView) dialogNotification.findViewById(R.id.labelHeader);
        ButtonRectangle callAction = (ButtonRectangle) dialogNotification.findViewById(R.id.calltoAction);
        ImageView image = (ImageView) dialogNotification.findViewById(R.id.imageDialog);
        textoNotificacion.setText(textoLargo);
        labelCalltoAction.setText(labelCallAction);
        // The header text comes from title, which setTitle and setTitulo both write.
        labelHeader.setText(title);
        callAction.setText(botonIr);
        // The call to action opens its URL, if any, and closes the dialog.
        callAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!urlCalltoAction.isEmpty()) {
                    // The URL is opened as given; what handles it depends on which apps accept
                    // ACTION_VIEW for that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlCalltoAction)));
                }
                dismiss();
            }
        });

        // Ion loads the image asynchronously, so the dialog can appear before the picture does.
        Ion.with(mContext)
                .load(urlImagen)
                .intoImageView(image);

        dialogo.setView(dialogNotification);

        return dialogo.create();

    }


    /**
     * Overrides Fragment.onPause, so the listener is dropped whenever the dialog is paused, for
     * example when the app goes to the background, and not only when it closes.
     */
    public void onPause() {
        super.onPause();
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the listener again when the dialog closes.
        super.onDismiss(dialog);
        if (listener != null) {
            listener = null;
        }
    }


    /**
     * Writes the same static field as setTitle.
     */
    public void setTitulo(String titulo) {
        title = titulo;
    }

    public void setCancelOkButtons() {
        botonesCancelOk = true;
    }

    /**
     * Callback carrying an int result.
     */
    public interface DialogInformationListener {
        void setDialogOnClickListener(int confirm);
    }

    /**
     * Stored statically, shared by every instance.
     */
    public void setDialogInformationListener(DialogNotificacionCompuesta dialogListener) {
        listener = dialogListener;
    }

    public void setWithTitle(Boolean title) {
        withTitle = title;
    }
}
