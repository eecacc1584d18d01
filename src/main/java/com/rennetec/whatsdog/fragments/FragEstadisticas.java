/*
 * Computes usage statistics for the last day, week and month from stored Evento records, plus a
 * percentage and a randomly chosen message for the day, and shows them. loadStats starts a
 * StatsTask unless a load is marked as in progress. computeDayStats fills the day fields and then
 * chains into computeWeekStats and computeMonthStats, and showStats writes every stored value into
 * the TextViews that those compute methods looked up. The loaded flag, the counters and the view
 * references are shared fields across these steps, so showStats must run after the compute chain.
 */
package com.rennetec.whatsdog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennetec.whatsdog.R;
import com.rennetec.whatsdog.database.Evento;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import unnamed.EventoDao;
import unnamed.StatsTask;

public class FragEstadisticas extends Fragment {

    /**
     * Stops loadStats from starting a second StatsTask; it is set through setLoaded and cleared
     * again at the end of showStats.
     */
    private boolean loaded = false;

    /**
     * These references are looked up by the compute methods, not in onCreateView, and stay null
     * until a compute method has run with rootView set.
     */
    private TextView porcentajeView, tiempo24View,entradas24View, textoFijoView, tiempoSemanaView, entradasSemanaView, tiempoMesView, entradasMesView;
    /**
     * Day and week totals; durations are summed in milliseconds and converted to whole minutes
     * only when they are shown.
     */
    private int entradas24, tiempo24Millis,porcentaje, tiempoSemanaMillis, entradasSemana, entradasMes;
    // A month of intervals can pass the int limit of about 596 hours.
    private long tiempoMesMillis;
    /**
     * Message that computeDayStats picks from the string resources, according to porcentaje.
     */
    private String textoFijo;

    /**
     * Replaced on each onCreateView; the compute methods skip view lookups while it is null.
     */
    private View rootView;

    /**
     * Lets code outside the fragment set or clear the flag that stops loadStats from starting
     * another task.
     */
    public static void setLoaded(FragEstadisticas estadisticas, boolean loaded) {
        estadisticas.loaded = loaded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout parameters are not resolved
        // against the container.
        rootView = View.inflate(getActivity(), R.layout.estadisticas_layout, null);

        // Keeps the same fragment instance when the activity is re-created, so the counters, the
        // loaded flag and textoFijo survive while rootView is inflated again above.
        setRetainInstance(true);
        // Runs on every view creation; the loaded flag decides whether a new task actually starts.
        loadStats();

        return rootView;
    }

    public void loadStats(){
        if(!loaded)
            new StatsTask(this).execute();

    }

    /**
     * Runs the whole compute chain, day then week then month, filling the fields that showStats
     * later displays.
     */
    public static void triggerDayStats(FragEstadisticas estadisticas) {
        estadisticas.computeDayStats();
    }

    private void computeDayStats(){
        // The totals are plain sums, so the order of the returned list does not affect them.
        ArrayList<Evento> eventosList = EventoDao.getEventsYesterday(this.getActivity(), new Date(), " DESC");
        // Counters are reset first so that a repeated run does not add onto totals from an earlier
        // run.
        entradas24 = 0;
        tiempo24Millis = 0;
        porcentaje = 0;
        if (eventosList != null && eventosList.size()>0){
            for(int i = 0; i < eventosList.size();i++){
                // Counts every event with a non-null entrada, including those without a salida, so
                // an open event adds to the entry count but not to the time.
                if(eventosList.get(i).getEntrada()!=null)
                    entradas24++;
                // Only events whose salida is set, and is neither the text "null" nor empty,
                // contribute a duration; their entrada must then also parse with
                // Timestamp.valueOf.
                if(eventosList.get(i).getSalida()!=null && !eventosList.get(i).getSalida().equals("null") && !eventosList.get(i).getSalida().equals(""))
                {
                    Timestamp hora24Salida = Timestamp.valueOf(eventosList.get(i).getSalida());
                    Timestamp hora24Entrada = Timestamp.valueOf(eventosList.get(i).getEntrada());

                    // Adds the duration in milliseconds; for example, entrada 10:00:00 and salida
                    // 10:05:30 add 330000.
                    tiempo24Millis += hora24Salida.getTime() - hora24Entrada.getTime();
                }
            }
        }
        // Lookups happen only when the view exists; otherwise the fields keep their earlier
        // references or null.
        if(rootView!=null){
            porcentajeView = (TextView) rootView.findViewById(R.id.tvPorcentajeCirculo);
            entradas24View = (TextView) rootView.findViewById(R.id.tvEntradas24);
            tiempo24View = (TextView) rootView.findViewById(R.id.tvTiempo24hs);
        }
        // Each entry and each whole minute is worth 0.44033 points, and the sum is truncated
        // toward zero. For example, 10 entries and 50 minutes give 4.4033 + 22.0165 = 26.42,
        // stored as 26. Minutes come from integer division, so 119999 ms counts as 1 minute.
        porcentaje = (int) (entradas24 * 0.44033 + (tiempo24Millis / 1000 / 60) * 0.44033);

        // Capped so the display never exceeds 100%; for example, 250 combined entries and minutes
        // give 110, which is shown as 100.
        if (porcentaje > 100)
            porcentaje = 100;
        if(rootView!=null){
            textoFijoView = (TextView) rootView.findViewById(R.id.tvTextoFijo);
        }

        // Math.random() returns a value in [0, 1), so the product truncates to 0..13, and adding 1
        // gives 1..14, matching the fourteen cases in every band below.
        int indice = (int) (Math.random() * 14) + 1;
        // Cleared first; because indice is always in 1..14, one case below always replaces it.
        textoFijo = "";
        // Five bands select groups of fourteen messages: below 20 uses 1 to 14, 20 to 39 and 40 to
        // 59 both use 15 to 28, 60 to 79 uses 29 to 42, and 80 to 100 uses 43 to 56.
        if (porcentaje < 20){
            switch(indice){
                case 1:
                    textoFijo = getString(R.string.textoFijoVariable1);
                    break;
                case 2:
                    textoFijo = getString(R.string.textoFijoVariable2);
                    break;
                case 3:
                    textoFijo = getString(R.string.textoFijoVariable3);
                    break;
                case 4:
                    textoFijo = getString(R.string.textoFijoVariable4);
                    break;
                case 5:
                    textoFijo = getString(R.string.textoFijoVariable5);
                    break;
                case 6:
                    textoFijo = getString(R.string.textoFijoVariable6);
                    break;
                case 7:
                    textoFijo = getString(R.string.textoFijoVariable7);
                    break;
                case 8:
                    textoFijo = getString(R.string.textoFijoVariable8);
                    break;
                case 9:
                    textoFijo = getString(R.string.textoFijoVariable9);
                    break;
                case 10:
                    textoFijo = getString(R.string.textoFijoVariable10);
                    break;
                case 11:
                    textoFijo = getString(R.string.textoFijoVariable11);
                    break;
                case 12:
                    textoFijo = getString(R.string.textoFijoVariable12);
                    break;
                case 13:
                    textoFijo = getString(R.string.textoFijoVariable13);
                    break;
                case 14:
                    textoFijo = getString(R.string.textoFijoVariable14);
                    break;
            }
        }
        else if (porcentaje < 40){
            // A porcentaje of 26, as in the example above, lands in this band and, with indice 3,
            // shows textoFijoVariable17.
            switch(indice){
                case 1:
                    textoFijo = getString(R.string.textoFijoVariable15);
                    break;
                case 2:
                    textoFijo = getString(R.string.textoFijoVariable16);
                    break;
                case 3:
                    textoFijo = getString(R.string.textoFijoVariable17);
                    break;
                case 4:
                    textoFijo = getString(R.string.textoFijoVariable18);
                    break;
                case 5:
                    textoFijo = getString(R.string.textoFijoVariable19);
                    break;
                case 6:
                    textoFijo = getString(R.string.textoFijoVariable20);
                    break;
                case 7:
                    textoFijo = getString(R.string.textoFijoVariable21);
                    break;
                case 8:
                    textoFijo = getString(R.string.textoFijoVariable22);
                    break;
                case 9:
                    textoFijo = getString(R.string.textoFijoVariable23);
                    break;
                case 10:
                    textoFijo = getString(R.string.textoFijoVariable24);
                    break;
                case 11:
                    textoFijo = getString(R.string.textoFijoVariable25);
                    break;
                case 12:
                    textoFijo = getString(R.string.textoFijoVariable26);
                    break;
                case 13:
                    textoFijo = getString(R.string.textoFijoVariable27);
                    break;
                case 14:
                    textoFijo = getString(R.string.textoFijoVariable28);
                    break;
            }
        }
        else if (porcentaje < 60){
            // Uses the same fourteen messages as the band above, so scores from 20 to 59 share one
            // pool.
            switch(indice) {
                case 1:
                    textoFijo = getString(R.string.textoFijoVariable15);
                    break;
                case 2:
                    textoFijo = getString(R.string.textoFijoVariable16);
                    break;
                case 3:
                    textoFijo = getString(R.string.textoFijoVariable17);
                    break;
                case 4:
                    textoFijo = getString(R.string.textoFijoVariable18);
                    break;
                case 5:
                    textoFijo = getString(R.string.textoFijoVariable19);
                    break;
                case 6:
                    textoFijo = getString(R.string.textoFijoVariable20);
                    break;
                case 7:
                    textoFijo = getString(R.string.textoFijoVariable21);
                    break;
                case 8:
                    textoFijo = getString(R.string.textoFijoVariable22);
                    break;
                case 9:
                    textoFijo = getString(R.string.textoFijoVariable23);
                    break;
                case 10:
                    textoFijo = getString(R.string.textoFijoVariable24);
                    break;
                case 11:
                    textoFijo = getString(R.string.textoFijoVariable25);
                    break;
                case 12:
                    textoFijo = getString(R.string.textoFijoVariable26);
                    break;
                case 13:
                    textoFijo = getString(R.string.textoFijoVariable27);
                    break;
                case 14:
                    textoFijo = getString(R.string.textoFijoVariable28);
                    break;
            }
        }
        else if (porcentaje < 80){
            switch(indice) {
                case 1:
                    textoFijo = getString(R.string.textoFijoVariable29);
                    break;
                case 2:
                    textoFijo = getString(R.string.textoFijoVariable30);
                    break;
                case 3:
                    textoFijo = getString(R.string.textoFijoVariable31);
                    break;
                case 4:
                    textoFijo = getString(R.string.textoFijoVariable32);
                    break;
                case 5:
                    textoFijo = getString(R.string.textoFijoVariable33);
                    break;
                case 6:
                    textoFijo = getString(R.string.textoFijoVariable34);
                    break;
                case 7:
                    textoFijo = getString(R.string.textoFijoVariable35);
                    break;
                case 8:
                    textoFijo = getString(R.string.textoFijoVariable36);
                    break;
                case 9:
                    textoFijo = getString(R.string.textoFijoVariable37);
                    break;
                case 10:
                    textoFijo = getString(R.string.textoFijoVariable38);
                    break;
                case 11:
                    textoFijo = getString(R.string.textoFijoVariable39);
                    break;
                case 12:
                    textoFijo = getString(R.string.textoFijoVariable40);
                    break;
                case 13:
                    textoFijo = getString(R.string.textoFijoVariable41);
                    break;
                case 14:
                    textoFijo = getString(R.string.textoFijoVariable42);
                    break;
            }
        }
        else{
            // Reached for 80 and above; the cap keeps this band within 80 to 100.
            switch(indice){
                case 1:
                    textoFijo = getString(R.string.textoFijoVariable43);
                    break;
                case 2:
                    textoFijo = getString(R.string.textoFijoVariable44);
                    break;
                case 3:
                    textoFijo = getString(R.string.textoFijoVariable45);
                    break;
                case 4:
                    textoFijo = getString(R.string.textoFijoVariable46);
                    break;
                case 5:
                    textoFijo = getString(R.string.textoFijoVariable47);
                    break;
                case 6:
                    textoFijo = getString(R.string.textoFijoVariable48);
                    break;
                case 7:
                    textoFijo = getString(R.string.textoFijoVariable49);
                    break;
                case 8:
                    textoFijo = getString(R.string.textoFijoVariable50);
                    break;
                case 9:
                    textoFijo = getString(R.string.textoFijoVariable51);
                    break;
                case 10:
                    textoFijo = getString(R.string.textoFijoVariable52);
                    break;
                case 11:
                    textoFijo = getString(R.string.textoFijoVariable53);
                    break;
                case 12:
                    textoFijo = getString(R.string.textoFijoVariable54);
                    break;
                case 13:
                    textoFijo = getString(R.string.textoFijoVariable55);
                    break;
                case 14:
                    textoFijo = getString(R.string.textoFijoVariable56);
                    break;
            }
        }

        // Chained here so that a single call computes the day, week and month totals in order.
        computeWeekStats();
    }

    /**
     * Applies the same counting rules as the day totals to the week's events: entries are counted
     * for a non-null entrada, and durations only for events with a usable salida.
     */
    protected void computeWeekStats() {
        // The result is used without a null check, so this relies on getEventsLastWeek returning a
        // list; an empty list leaves both totals at zero.
        ArrayList<Evento> weekEventList = EventoDao.getEventsLastWeek(this.getActivity(), new Date(), " DESC");
        entradasSemana = 0;
        tiempoSemanaMillis = 0;
        if (weekEventList.size()>0){
            for(int i = 0; i < weekEventList.size();i++){
                if(weekEventList.get(i).getEntrada()!=null)
                    entradasSemana++;

                if(weekEventList.get(i).getSalida()!=null && !weekEventList.get(i).getSalida().equals("null") && !weekEventList.get(i).getSalida().equals(""))
                {
                    Timestamp horaWeekSalida = Timestamp.valueOf(weekEventList.get(i).getSalida());
                    Timestamp horaWeekEntrada = Timestamp.valueOf(weekEventList.get(i).getEntrada());

                    tiempoSemanaMillis += horaWeekSalida.getTime() - horaWeekEntrada.getTime();
                }
            }
        }
        if(rootView!=null){
            entradasSemanaView = (TextView) rootView.findViewById(R.id.tvEntradasSemana);
            tiempoSemanaView = (TextView) rootView.findViewById(R.id.tvTiempoSemana);
        }

        // Ends the chain, so the month totals are the last values filled before showStats can run.
        computeMonthStats();
    }

    /**
     * Works like computeWeekStats but sums durations into the long tiempoMesMillis.
     */
    private void computeMonthStats(){
        ArrayList<Evento> monthEventList = EventoDao.getEventsLastMonth(this.getActivity(), new Date(), " DESC");
        entradasMes = 0;
        tiempoMesMillis = 0;
        if (monthEventList.size()>0){
            for(int i = 0; i < monthEventList.size();i++){
                if(monthEventList.get(i).getEntrada()!=null)
                    entradasMes++;

                if(monthEventList.get(i).getSalida()!=null && !monthEventList.get(i).getSalida().equals("null") && !monthEventList.get(i).getSalida().equals(""))
                {
                    Timestamp horaMonthSalida = Timestamp.valueOf(monthEventList.get(i).getSalida());
                    Timestamp horaMonthEntrada = Timestamp.valueOf(monthEventList.get(i).getEntrada());

                    // Each difference is a long from Timestamp.getTime and is added into the long
                    // total without narrowing.
                    tiempoMesMillis += horaMonthSalida.getTime() - horaMonthEntrada.getTime();
                }
            }
        }
        if(rootView!=null){
            entradasMesView = (TextView) rootView.findViewById(R.id.tvEntradasMes);
            tiempoMesView = (TextView) rootView.findViewById(R.id.tvTiempoMes);
        }
    }

    /**
     * Must follow a completed computeDayStats chain, because showStats writes through the view
     * fields that the chain looked up.
     */
    public static void triggerShowStats(FragEstadisticas estadisticas) {
        estadisticas.showStats();
    }

    private void showStats(){
        // All eight views are set from the stored fields, with durations shown as whole minutes;
        // for example, 330000 ms becomes 5 min.
        porcentajeView.setText(porcentaje + "%");
        tiempo24View.setText(tiempo24Millis / 1000 / 60 + " min");
        entradas24View.setText(String.valueOf(entradas24));
        textoFijoView.setText(textoFijo);
        tiempoSemanaView.setText(tiempoSemanaMillis / 1000 / 60 + " min");
        entradasSemanaView.setText(String.valueOf(entradasSemana));
        tiempoMesView.setText(tiempoMesMillis / 1000 / 60 + " min");
        entradasMesView.setText(String.valueOf(entradasMes));
        // Clearing the flag here lets the next loadStats call start a fresh StatsTask.
        loaded = false;
    }
}
