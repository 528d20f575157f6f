package com.galviren.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a titled list and reports the chosen item. As in DialogInformation and DatePickerStandar,
 * the listener is static, so the last one set receives the choice; it must be set before show.
 */
public class ListSelectorDialog extends DialogFragment {

    private static final String TITULO = "titulo";
    private static final String ITEMS = "items";

    static ListSelectorDialogListener listener;

    public interface ListSelectorDialogListener {
        void setItemSelected(String item);
    }

    /**
     * The title and items travel in the arguments, so they survive a recreation. The activity is
     * not kept: the dialog is built with the one it is shown in.
     */
    public static ListSelectorDialog newInstance(Activity context, String titulo, String[] items) {
        ListSelectorDialog dialog = new ListSelectorDialog();
        Bundle args = new Bundle();
        args.putString(TITULO, titulo);
        args.putStringArray(ITEMS, items);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListDialogListener(ListSelectorDialogListener listen) {
        listener = listen;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final String[] items = getArguments().getStringArray(ITEMS);

        AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
        dialogo.setTitle(getArguments().getString(TITULO));
        // A tap on an item closes the dialog by itself.
        dialogo.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.setItemSelected(items[which]);
                }
            }
        });
        return dialogo.create();
    }
}
