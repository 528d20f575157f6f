package com.galviren.controls.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker shown with the framework FragmentManager. It wraps android.app.DatePickerDialog,
 * limited to a range of whole years, and reports the date with a 0-based month. The initial date
 * and the settings travel in the arguments; the listener does not, so hosts set it again after a
 * recreation with setOnDateSetListener.
 */
public class DatePickerDialog extends DialogFragment {

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_YEAR_START = "year_start";
    private static final String KEY_YEAR_END = "year_end";
    private static final String KEY_CLOSE_ON_SINGLE_TAP = "close_on_single_tap";

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private OnDateSetListener mCallBack;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * month is 0-based. vibrate is accepted for the callers' sake; every caller passes false and
     * the framework picker gives no haptic feedback of its own.
     */
    public static DatePickerDialog newInstance(OnDateSetListener onDateSetListener, int year,
                                               int month, int day, boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = onDateSetListener;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);
        args.putInt(KEY_YEAR_START, MIN_YEAR);
        args.putInt(KEY_YEAR_END, MAX_YEAR);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
        mCallBack = onDateSetListener;
    }

    /**
     * From 1 January of minYear to 31 December of maxYear. Applies the next time the dialog is
     * built.
     */
    public void setYearRange(int minYear, int maxYear) {
        getArguments().putInt(KEY_YEAR_START, minYear);
        getArguments().putInt(KEY_YEAR_END, maxYear);
    }

    public int getMaxYear() {
        return getArguments().getInt(KEY_YEAR_END);
    }

    /**
     * true closes the dialog as soon as a day is picked; false (what every caller passes) waits
     * for the OK button.
     */
    public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
        getArguments().putBoolean(KEY_CLOSE_ON_SINGLE_TAP, closeOnSingleTapDay);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();

        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        notifyDateSet(year, monthOfYear, dayOfMonth);
                    }
                }, args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));

        Calendar minDate = Calendar.getInstance();
        minDate.clear();
        minDate.set(args.getInt(KEY_YEAR_START), Calendar.JANUARY, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.clear();
        maxDate.set(args.getInt(KEY_YEAR_END), Calendar.DECEMBER, 31, 23, 59, 59);
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        if (args.getBoolean(KEY_CLOSE_ON_SINGLE_TAP)) {
            dialog.getDatePicker().setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    notifyDateSet(year, monthOfYear, dayOfMonth);
                    dismiss();
                }
            });
        }
        return dialog;
    }

    private void notifyDateSet(int year, int monthOfYear, int dayOfMonth) {
        if (mCallBack != null) {
            mCallBack.onDateSet(this, year, monthOfYear, dayOfMonth);
        }
    }
}
