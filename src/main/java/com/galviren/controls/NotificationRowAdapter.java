/*
 * Adapts a list of ConfigurateNotificacion to rows showing title, detail, an open icon for
 * composite messages, and a date. Count and items come from the adapter's own notificaciones list
 * rather than ArrayAdapter's storage. swapItems replaces that list and refreshes, and add appends
 * to both lists. Each row shows dates 0, 1 or 2 days away as relative text and others as
 * dd-MMM-yyyy, using get_count_of_days to measure the gap.
 */
package com.galviren.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.galviren.library.domain.store.ConfigurateNotificacion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationRowAdapter extends ArrayAdapter<ConfigurateNotificacion> {

    /**
     * Overwritten on each getView call, so these fields only ever refer to the last row built.
     */
    private TextView detalleNotificacion;
    private TextView tituloNotificacion;
    private TextView fechaNotificacion;
    private ImageView btnAbrirNotificacion;
    private RelativeLayout RelativeNotification;
    private int pos;
    /**
     * The source for getCount and getItem; the ArrayAdapter's own list is not read for display.
     */
    private List<ConfigurateNotificacion> notificaciones = new ArrayList<ConfigurateNotificacion>();

    Context aContext;
    public NotificationRowAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        aContext = context;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show after the next
     * refresh.
     */
    public void swapItems(List<ConfigurateNotificacion> items) {
        this.notificaciones = items;
        notifyDataSetChanged();
    }

    @Override
    public void add( ConfigurateNotificacion object) {
        notificaciones.add(object);
        super.add(object);
    }

    @Override
    public int getCount() {
        return this.notificaciones.size();
    }

    @Override
    public ConfigurateNotificacion getItem(int index) {
        return this.notificaciones.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated fresh on every call and convertView is never reused.
        row = inflater.inflate(R.layout.notification_row_adapter, parent, false);

        tituloNotificacion = (TextView) row.findViewById(R.id.tituloNotificacion);
        detalleNotificacion = (TextView) row.findViewById(R.id.detalleNotificacion);
        fechaNotificacion = (TextView) row.findViewById(R.id.fechaNotificacion);
        btnAbrirNotificacion = (ImageView)  row.findViewById(R.id.btnAbrirNotificacion);
        RelativeNotification = (RelativeLayout)  row.findViewById(R.id.RelativeNotification);


        pos=position;
        ConfigurateNotificacion notificationItem = getItem(position);

        // Flags are stored as the string "true"; unread rows keep the layout's background.
        if(notificationItem.getNotificacionLeida().equals("true")) {
            RelativeNotification.setBackgroundColor(aContext.getResources().getColor(R.color.white));
        }

        if(notificationItem.getMensajeCompuesto().equals("true"))
        {
            btnAbrirNotificacion.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
            btnAbrirNotificacion.setVisibility(View.INVISIBLE);
        }

        tituloNotificacion.setText(notificationItem.getTituloNotificacion());
        detalleNotificacion.setText(notificationItem.getNotificacionDetalle());

        // Taking the absolute value treats past and future alike: a date two days ago gives -2,
        // which becomes 2.
        int distanciaDias=Math.abs(get_count_of_days(notificationItem.getNotificacionFecha()));
        String fecha;

        switch (distanciaDias) {
            case 0:
                fechaNotificacion.setText(getContext().getResources().getString(R.string.ceroDiaNotificacion));
                break;
            case 1:
                fechaNotificacion.setText(getContext().getResources().getString(R.string.unDiaNotificacion));
                break;
            case 2:
                // The format string receives the count, which is always 2 in this case.
                fecha= String.format(getContext().getResources().getString(R.string.dosDiasNotificacion),distanciaDias);
                fechaNotificacion.setText(fecha);
                break;
            default:
                // Month abbreviations follow the default locale, for example a date parsed from
                // 03/15 shows as 15-Mar in English.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");
                try {
                    String fechaDefault = notificationItem.getNotificacionFecha();
                    // The stored date uses the same format as get_count_of_days
                    Date date = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).parse(fechaDefault);
                    String fechaDeNotificacion = formatter.format(date);
                    fechaNotificacion.setText(fechaDeNotificacion);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
        }
        return row;
    }

    /**
     * Whole days from today to a MM/dd/yyyy date, positive for later dates. Midnight to midnight
     * three days later gives 259,200,000 ms / 86,400,000 = 3; rounding keeps a day that a
     * daylight-saving change makes an hour shorter or longer.
     */
    public int get_count_of_days(String Expire_date_String){

        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

        //Creating calendar instance
        Calendar c = Calendar.getInstance();

        // Formatting now and parsing it back drops the time of day, leaving today's midnight.
        String Created_date_String= dateFormat.format(c.getTime());

        Date Created_convertedDate = null, Expire_ConvertedDate = null, todayWithZeroTime = null;
        try {
            Created_convertedDate = dateFormat.parse(Created_date_String);
            Expire_ConvertedDate = dateFormat.parse(Expire_date_String);

            Date today = new Date();

            // Computed the same way as Created_convertedDate, so the two match unless midnight
            // passes between the two reads; the check below then takes the later one.
            todayWithZeroTime = dateFormat.parse(dateFormat.format(today));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int c_year=0, c_month=0, c_day=0;

        if(Created_convertedDate.after(todayWithZeroTime))
        {
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(Created_convertedDate);
            c_year = c_cal.get(Calendar.YEAR);
            c_month = c_cal.get(Calendar.MONTH);
            c_day = c_cal.get(Calendar.DAY_OF_MONTH);

        }
        else
        {
            Calendar c_cal = Calendar.getInstance();
            c_cal.setTime(todayWithZeroTime);
            c_year = c_cal.get(Calendar.YEAR);
            c_month = c_cal.get(Calendar.MONTH);
            c_day = c_cal.get(Calendar.DAY_OF_MONTH);
        }

        Calendar e_cal = Calendar.getInstance();
        e_cal.setTime(Expire_ConvertedDate);

        int e_year = e_cal.get(Calendar.YEAR);
        int e_month = e_cal.get(Calendar.MONTH);
        int e_day = e_cal.get(Calendar.DAY_OF_MONTH);

        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();

        // clear() zeroes the time fields, so each calendar sits at midnight of its date in the
        // default time zone.
        date1.clear();
        date1.set(c_year, c_month, c_day);
        date2.clear();
        date2.set(e_year, e_month, e_day);

        long diff = date2.getTimeInMillis() - date1.getTimeInMillis();

        // Float division keeps the fraction so that Math.round can absorb a 23- or 25-hour day.
        float dayCount = (float) diff / (24 * 60 * 60 * 1000);

        return Math.round(dayCount);
    }
}
