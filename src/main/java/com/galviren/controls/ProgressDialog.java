/*
 * Builds the app's wait dialog, an indeterminate spinner the user cannot cancel, showing the
 * R.string.espere text.
 */
package com.galviren.controls;

import android.content.Context;

import com.beldero.beldero1.R;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);

        setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        setIndeterminate(true);
        setMessage(context.getString(R.string.espere));
    }
}
