/*
 * Shows a time-selection dialog fragment built on the platform TimePickerDialog, with an inflated
 * TimePicker, a custom title and restyled buttons. newInstance keeps the context and a Calendar in
 * static fields and stores the incoming time string in the fragment arguments, which
 * onCreateDialog reads back into horaLocal. Pressing OK formats the inflated picker's hour and
 * minute as 12-hour text and passes it to the static listener, so setTimePickerDialogListener must
 * be called first.
 */
package com.galviren.controls.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beldero.beldero1.R;

import java.sql.Time;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerStandard extends DialogFragment {

    TimePickerDialog timePickerDialog;

    Button btnOk;
    Button btnCancel;

    public interface TimePickerListener
    {
        public void timeDialogPickerTimeSet(String time);
    }

    /**
     * Static, so one listener serves every instance and the last call to
     * setTimePickerDialogListener wins.
     */
    static TimePickerListener   listener;
    static Calendar calendar;
    private String  mTime;
    static Context  contexto;
    static String horaLocal;
    private static final String HORA_CITA_TAG = "hora_de_cita";

    public static TimePickerStandard newInstance(Context context, String hora)
    {
        TimePickerStandard dialog   = new TimePickerStandard();

        contexto    = context;
        calendar    = Calendar.getInstance();
        //argumentos
        if(hora.length()>0){

            horaLocal    = hora;

        }
        Bundle args = new Bundle();
        args.putString(HORA_CITA_TAG, hora);
        dialog.setArguments(args);

        return dialog;
    }

    public void setTimePickerDialogListener(TimePickerListener listen)
    {
        listener    = listen;
    }


    /**
     * Builds a java.sql.Time from hour, minute and zero seconds and renders it with the pattern
     * "h:mm a". For example, hr 14 and min 5 give "2:05 PM", with the AM/PM text following the
     * default locale.
     */
    private String getTime(int hr,int min) {
        Time time = new Time(hr,min,0);//seconds by default set to zero
        Format formatter;
        formatter = new SimpleDateFormat("h:mm a");
        return formatter.format(time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        horaLocal = this.getArguments().getString(HORA_CITA_TAG);

        View timePicker     = getActivity().getLayoutInflater().inflate(R.layout.time_picker, null);
        final TimePicker picker        = (TimePicker)timePicker.findViewById(R.id.time_picker_date);
        // Use the current time as the default values for the dialog
        final Calendar mcurrentTime = Calendar.getInstance();
        final int hora = mcurrentTime.get(Calendar.HOUR);
        final int minuto = mcurrentTime.get(Calendar.MINUTE);

        // The false argument selects 12-hour display for the dialog's own picker.
        timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener,hora,minuto,false);
        // The inflated layout becomes the dialog's content, so OK reads this picker rather than
        // the dialog's built-in one.
        timePickerDialog.setView(timePicker);
        timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Buttons exist only after the dialog is shown, which is why they are styled here.
                btnOk = timePickerDialog.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE);
                btnOk.setTextColor(getActivity().getResources().getColor(R.color.done_text_color_normal));
                btnOk.setText(getString(R.string.ok_button).toUpperCase());
                btnOk.setTypeface(null, Typeface.BOLD);
                btnOk.setTextSize(getResources().getDimension(R.dimen.text_size) - 5F);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getCurrentHour gives the 0–23 hour, which getTime converts to 12-hour
                        // text.
                        listener.timeDialogPickerTimeSet(getTime(picker.getCurrentHour(),picker.getCurrentMinute()));
                        timePickerDialog.dismiss();
                    }
                });

                btnCancel = timePickerDialog.getButton(android.app.TimePickerDialog.BUTTON_NEGATIVE);
                btnCancel.setText(getString(R.string.cancel_button).toUpperCase());
                btnCancel.setTypeface(null, Typeface.BOLD);
                btnCancel.setTextSize(getResources().getDimension(R.dimen.text_size) - 5F);
                btnCancel.setTextColor(getActivity().getResources().getColor(R.color.done_text_color_normal));

            }
        });

        // Reuses the date picker's title layout, always with the appointment-time title.
        View datePickerHeader     = getActivity().getLayoutInflater().inflate(R.layout.date_picker_title, null);
        final TextView title  = (TextView)datePickerHeader.findViewById(R.id.date_picker_titulo);
        title.setText(getString(R.string.horaCita).toUpperCase());
        timePickerDialog.setCustomTitle(datePickerHeader);

        return timePickerDialog;
    }

    /**
     * Not reached from the OK button, because its click listener is replaced in onShow.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            listener.timeDialogPickerTimeSet(mTime);
        }
    };


}
