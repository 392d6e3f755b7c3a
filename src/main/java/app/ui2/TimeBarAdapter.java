/*
 * Feeds a RecyclerView with one bar per entry of today's int[] of hourly levels. updateToday reads
 * the current weekday and hour, stores them in dayOfWeekIndex and currentPosition, and refreshes
 * the list. getItemCount and onBindViewHolder then read the array for that weekday, drawing the
 * current hour with the second bar and every other hour with the first. formatDayCount turns the
 * same weekday index into a display name. Until updateToday runs, both indexes are 0.
 */
package app.ui2;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.util.GpsUtils;

import com.albetia.smarttruckroute4.R;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeBarAdapter extends RecyclerView.Adapter{

    /**
     * 0 stands for Sunday and 1 to 6 for Monday to Saturday; the value is an index into
     * hourlyLevels.
     */
    public int dayOfWeekIndex;

    /**
     * Item position drawn with the second bar as the current hour.
     */
    public int currentPosition;


    // one int[] of hourly levels per weekday
    public final ArrayList hourlyLevels;

    /**
     * The list is stored by reference and must hold an int[] at every index updateToday can set, 0
     * to 6.
     */
    public TimeBarAdapter(ArrayList entries) {

        this.hourlyLevels = entries;
    }

    /**
     * Index 0 is mapped to 7 before the lookup, so GpsUtils.getDayName takes 1..7 with 7 for
     * Sunday. In English an "s" is appended, for example "Mondays".
     */
    public final String formatDayCount() {

        // Only English gets the plural; the check compares language codes, so any English region
        // qualifies.
        boolean lang = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
        if(lang) {

            StringBuilder sb = new StringBuilder();
            int dayofWeek = this.dayOfWeekIndex==0?7:this.dayOfWeekIndex;
            return sb.append(GpsUtils.getDayName(dayofWeek)).append("s").toString();
        }else {
            int dayofWeek = this.dayOfWeekIndex==0?7:this.dayOfWeekIndex;
            return GpsUtils.getDayName(dayofWeek);
        }
    }

    public final void updateToday() {

        long timeStamp = System.currentTimeMillis();
        int dayOfWeek;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZonedDateTime zonedDateTime = Instant.ofEpochMilli(timeStamp).atZone(ZoneId.systemDefault());
            // ISO values run from 1 for Monday to 7 for Sunday.
            dayOfWeek = zonedDateTime.getDayOfWeek().getValue();
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Pattern "u" gives the same 1 to 7 numbering as the ISO branch, for example "3" for
            // Wednesday.
            DateFormat format = new SimpleDateFormat("u", Locale.US);
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            calendar.setTimeInMillis(timeStamp);
            String dayOfWeekStr = format.format(calendar.getTime());
            dayOfWeek = Integer.parseInt(dayOfWeekStr);
        }else {

            // Older releases map US-English short names to 0 to 6 starting from Monday, then add
            // one. All three branches therefore yield 1 for Monday through 7 for Sunday.
            DateFormat format = new SimpleDateFormat("EEE", Locale.US);
            Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
            calendar.setTimeInMillis(timeStamp);
            String dowAbbr = format.format(calendar.getTime());
            int day_of_week= -1;
            switch (dowAbbr) {
                case "Mon":
                    day_of_week = 0;
                    break;
                case "Tue":
                    day_of_week = 1;
                    break;
                case "Wed":
                    day_of_week = 2;
                    break;
                case "Thu":
                    day_of_week = 3;
                    break;
                case "Fri":
                    day_of_week = 4;
                    break;
                case "Sat":
                    day_of_week = 5;
                    break;
                case "Sun":
                    day_of_week = 6;
                default:
            }
            dayOfWeek = day_of_week + 1;

        }

        // Modulo 7 turns Sunday's 7 into 0 and leaves 1 to 6 unchanged; for example, Friday stays
        // 5.
        this.dayOfWeekIndex = dayOfWeek%7;
        this.currentPosition= GpsUtils.getHourOfDay(timeStamp);// 24 hours -> currentHOD
        // Rebinds every bar, since both the day's array and the highlighted hour may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // The bar count is the length of today's array; a weekday index with no array in the list
        // throws IndexOutOfBoundsException.
        return ((int[]) hourlyLevels.get(this.dayOfWeekIndex)).length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int idx) {

        BarViewHolder barViewHolder = (BarViewHolder)holder;
        // Each item shows only one of its two bars; the second marks the current hour.
        if(idx == this.currentPosition) {
            barViewHolder.firstBar.setVisibility(View.GONE);
            barViewHolder.secondBar.setVisibility(View.VISIBLE);
        }else {

            barViewHolder.secondBar.setVisibility(View.GONE);
            barViewHolder.firstBar.setVisibility(View.VISIBLE);
        }

        // logic for hourlyUpdate
        int dataValue = ((int[]) hourlyLevels.get(dayOfWeekIndex))[idx];
        // Levels 0 and 1 are shown as they are, 2 is drawn as progress 3, and any other value,
        // negatives included, as 0; for example, a level of 2 fills the bar to 3.
        switch (dataValue) {
            case 0: case 1:
                barViewHolder.firstBar.setProgress(dataValue);
                barViewHolder.secondBar.setProgress(dataValue);
                break;
            case 2:
                barViewHolder.firstBar.setProgress(3);
                barViewHolder.secondBar.setProgress(3);
                break;
            default:
                barViewHolder.firstBar.setProgress(0);
                barViewHolder.secondBar.setProgress(0);
        }

        boolean is24Hour = android.text.format.DateFormat.is24HourFormat(barViewHolder.hourLabel.getContext());
        String label = "";
        // Only every third hour gets a label, in 24-hour or a/p form according to the device
        // setting; for example, index 15 shows "15" or "3p". Positions above 23 fall to the
        // default case and stay blank.
        switch (idx)
        {
            case 0: case 1: case 2:
            case 4: case 5: case 7: case 8: case 10: case 11: case 13:
            case 14: case 16: case 17: case 19: case 20: case 22: case 23:
                label = "";
                break;
            case 3:
                label = is24Hour?"03":"3a";
                break;
            case 6:
                label = is24Hour?"06":"6a";
                break;
            case 9:
                label = is24Hour?"09":"9a";
                break;
            case 12:
                label = is24Hour?"12":"12p";
                break;
            case 15:
                label = is24Hour?"15":"3p";
                break;
            case 18:
                label = is24Hour?"18":"6p";
                break;
            case 21:
                label = is24Hour?"21":"9p";
                break;
            default:

        }
        barViewHolder.hourLabel.setText(label);
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The view is inflated without attaching it to the parent, because RecyclerView adds item
        // views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly_bar_mini_port, parent, false);
        return new BarViewHolder(view);
    }
}
