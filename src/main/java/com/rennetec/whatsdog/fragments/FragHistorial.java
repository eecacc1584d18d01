/*
 * Shows a month calendar through a Caldroid fragment and hands any date the user picks to the
 * hosting EventosActivity so that it can list that day's events.
 */
package com.rennetec.whatsdog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennetec.whatsdog.EventosActivity;
import com.rennetec.whatsdog.R;

import java.util.Calendar;
import java.util.Date;

public class FragHistorial extends Fragment {

    private CaldroidFragment calendarFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(this.getActivity(), R.layout.calendario_layout, null);

        // A new calendar fragment is created on each view creation and replaces whatever occupies
        // R.id.calendar1 in the activity's fragment manager.
        calendarFragment = new CaldroidFragment();

        // Setup arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        args.putBoolean("sixWeeksInCalendar", true);
        // Calendar.MONTH is zero-based while Caldroid's month argument takes 1 to 12, so January,
        // which is 0, is passed as 1.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        // Monday as first day of the week
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);

        calendarFragment.setArguments(args);

        FragmentTransaction t = this.getActivity().getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.calendar1, calendarFragment);
        t.commit();

        calendarFragment.setCaldroidListener(new CaldroidListener() {
            // Casts the host activity, so this fragment must be placed inside an EventosActivity.
            @Override
            public void onSelectDate(Date date, View view){
                ((EventosActivity) getActivity()).showDayEvents(date);
            }
        });
    return view;
    }


}
