/*
 * Shows a date-selection dialog fragment built on the platform DatePickerDialog, with an inflated
 * DatePicker view, a custom title and restyled buttons. newInstance keeps the context and a fresh
 * Calendar in static fields and puts the incoming date string into the fragment arguments.
 * onCreateDialog reads that string back, applies the saved language, limits the selectable range
 * and seeds the picker either from the string (day/month/year) or from the Calendar. Pressing OK
 * formats the picker's date and hands it to the static listener, so setDatePickerDialogListener
 * must be called before the dialog is shown.
 */
package com.galviren.controls.date;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.galviren.library.store.setting.SettingApp;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerStandar extends DialogFragment{

    Button  btnOk;
    Button btnCancel;
    public static final String  MY_PREFERENCES      = "preferencesMedipunto";
    SharedPreferences sharedPref;

    /**
     * Set by the caller before the dialog is created. When true, only dates from about now onward
     * are allowed and the dialog gets the appointment title; when false, only dates up to now are
     * allowed and it gets the birth-date title.
     */
    public boolean esCitaProgramada;

    /**
     * Static, so every instance shares it; onCreateDialog overwrites it from the arguments each
     * time.
     */
    static String fechaLocal;
    private static final String FECHA_NACIMIENTO_TAG = "fecha_de_nacimiento";
    public interface DatePickerListener
    {
        public void dateDialogPickerDateSet(String date);
    }

    private Calendar c;
    /**
     * Static, so one listener serves every instance and the last call to
     * setDatePickerDialogListener wins.
     */
    static DatePickerListener   listener;
    SettingApp settings;
    static Calendar calendar;
    private String mDate;

    static Context contexto;
    private String idioma;

    android.app.DatePickerDialog datePickerDialog;

    /**
     * An empty fecha leaves fechaLocal as it was but is still stored in the arguments; a null
     * fecha throws on length().
     */
    public static DatePickerStandar newInstance(Context context, String fecha)
    {
        DatePickerStandar dialog   = new DatePickerStandar();

        contexto    = context;
        calendar    = Calendar.getInstance();
        //argumentos
        if(fecha.length()>0){

            fechaLocal    = fecha;
        }
        Bundle args = new Bundle();
        args.putString(FECHA_NACIMIENTO_TAG, fecha);
        dialog.setArguments(args);

        return dialog;
    }

    public void setDatePickerDialogListener(DatePickerListener listen)
    {
        listener    = listen;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        // The arguments are restored by the framework with the fragment, so the date passed to
        // newInstance is available here after a recreation.
        fechaLocal = this.getArguments().getString(FECHA_NACIMIENTO_TAG);
        Activity activity = getActivity();
        settings = new SettingApp();

        sharedPref = activity.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        idioma = sharedPref.getString("idioma", "");

        // An empty "idioma" preference skips the change. Any other value switches the application
        // resources to the language from SettingApp, and the month-name arrays below are read from
        // those resources.
        if (!idioma.equals("")) {
            Resources res = activity.getApplicationContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(settings.getAppLanguage());
            res.updateConfiguration(conf, dm);

            c = Calendar.getInstance();
        }
        View datePicker     = getActivity().getLayoutInflater().inflate(R.layout.date_picker, null);
        final DatePicker picker        = (DatePicker)datePicker.findViewById(R.id.date_picker_date);

        if (esCitaProgramada) {
            // The 1000 ms margin puts the minimum just before the current moment, so today stays
            // selectable.
            picker.setMinDate(new Date().getTime() - 1000);
        } else {
            picker.setMaxDate(new Date().getTime());
        }

        // Uses reflection on DatePicker's own declared fields to put the app's month names into
        // mMonthSpinner and the short names into mShortMonths. If a field is absent, nothing is
        // replaced; any exception is printed and the dialog still opens.
        Field[] datePickerFields = picker.getClass().getDeclaredFields();
        try {
            for (Field datePickerField : datePickerFields)
            {
                datePickerField.setAccessible(true);
                if (TextUtils.equals(datePickerField.getName(), "mMonthSpinner"))
                {
                    NumberPicker monthsPicker = (NumberPicker) datePickerField.get(picker);
                    // Show the app's month names in the month spinner
                    monthsPicker.setDisplayedValues(getActivity().getApplicationContext().getResources().getStringArray(R.array.months_values));
                }
                if (TextUtils.equals(datePickerField.getName(), "mShortMonths"))
                    datePickerField.set(picker, getActivity().getApplicationContext().getResources().getStringArray(R.array.short_months_values));
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        // The picker opens on the Calendar created in newInstance unless a date string overrides
        // it below; month is 0-based.
        int year    = calendar.get(Calendar.YEAR);
        int month   = calendar.get(Calendar.MONTH);
        int day     = calendar.get(Calendar.DAY_OF_MONTH);

        mDate   = String.format("%d/%d/%d", year, month, day);
        picker.init(year,month,day,null);

        datePickerDialog    = new android.app.DatePickerDialog(getActivity(), dateSetListener, year, month, day);

        // fechaLocal is read as day/month/year with a 1-based month, so "15/3/1990" gives year
        // 1990, month index 2 and day 15. Only a string with exactly three parts is used; a
        // non-numeric part throws NumberFormatException.
        if (fechaLocal != null && !fechaLocal.isEmpty()){

            String[] fechaArray = fechaLocal.split("/");

            if (fechaArray.length == 3){

                mDate = String.format("%d/%d/%d", Integer.parseInt(fechaArray[0]), (Integer.parseInt(fechaArray[1]) -1), Integer.parseInt(fechaArray[2]));
                picker.init(Integer.parseInt(fechaArray[2]), (Integer.parseInt(fechaArray[1]) -1), Integer.parseInt(fechaArray[0]), null);
                datePickerDialog = new android.app.DatePickerDialog(getActivity(), dateSetListener, Integer.parseInt(fechaArray[2]), (Integer.parseInt(fechaArray[1]) -1), Integer.parseInt(fechaArray[0]));

            }


        }

        // The inflated layout becomes the dialog's content, so the OK handler reads this picker
        // rather than the dialog's built-in one.
        datePickerDialog.setView(datePicker);
        datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is shown, which is why they are styled
                // inside onShow.
                btnOk = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnOk.setTextColor(getActivity().getResources().getColor(R.color.done_text_color_normal));
                btnOk.setText(getString(R.string.ok_button).toUpperCase());
                btnOk.setTypeface(null, Typeface.BOLD);
                btnOk.setTextSize(getResources().getDimension(R.dimen.text_size) - 5F);
                // Replacing the button's click listener takes over the dialog's own handling, so
                // OK does not reach dateSetListener. The result is day/(month+1)/year from the
                // inflated picker; 5 January 2024 gives "5/1/2024".
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDate   = String.format("%d/%d/%d",picker.getDayOfMonth(), (picker.getMonth()+1), picker.getYear());
                        listener.dateDialogPickerDateSet(mDate);
                        datePickerDialog.dismiss();
                    }
                });

                btnCancel = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnCancel.setText(getString(R.string.cancel_button).toUpperCase());
                btnCancel.setTypeface(null, Typeface.BOLD);
                btnCancel.setTextSize(getResources().getDimension(R.dimen.text_size) - 5F);
                btnCancel.setTextColor(getActivity().getResources().getColor(R.color.done_text_color_normal));

            }
        });


        View datePickerHeader     = getActivity().getLayoutInflater().inflate(R.layout.date_picker_title, null);
        TextView title  = (TextView)datePickerHeader.findViewById(R.id.date_picker_titulo);

        if (esCitaProgramada) {
            title.setText(getString(R.string.fechaCita).toUpperCase());
        } else {
            title.setText(getString(R.string.fechaNacimiento).toUpperCase());
        }
        datePickerDialog.setCustomTitle(datePickerHeader);
        return datePickerDialog;

    }

   /**
    * Reached only through the dialog's own date-set path. It forwards mDate, the string last built
    * in onCreateDialog or by OK, not the values passed in.
    */
   private android.app.DatePickerDialog.OnDateSetListener dateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            listener.dateDialogPickerDateSet(mDate);
        }
    };

}
