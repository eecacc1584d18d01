/*
 * Shows stored events in a scrolling list that holds only a sliding window of the data, fetched
 * from EventoDao a few rows at a time. The eventos list and rowData stay parallel, so index i in
 * both describes the same event, and index 0 is the newest one. The scroll listener fetches newer
 * events near the top and older ones near the bottom, and trims the opposite end once more than 30
 * rows are held. A local broadcast, registered in onResume and removed in onPause, reloads the
 * first page when new data arrives.
 */
package com.rennetec.whatsdog.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetec.whatsdog.EventosActivity;
import com.rennetec.whatsdog.R;
import com.rennetec.whatsdog.database.Evento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import unnamed.EventoDao;

/**
 * Fragmento que muestra el listado de eventos
 * 
 */
@SuppressLint("SimpleDateFormat")
public class FragListado extends Fragment {
	// Declaraciones
	private ArrayList<Evento> eventos;
	/**
	 * Holds the last batch of newer events; after a merge it also holds the existing events, and
	 * loadNewerEvents reports its size.
	 */
	private ArrayList<Evento> newerEvents;
	ArrayList<HashMap<String, String>> rowData;
	private SimpleAdapter adapter;
	private View rootView;
	ProgressBar progressBar;
	
	/**
	 * Row count at the last full load or growth; onScroll compares totalItemCount against it to
	 * detect that rows were added.
	 */
	int maxScrollPosition = 0;
	/**
	 * While true, onScroll keeps watching row growth to hide the progress bar or to fill a list
	 * that fits on screen.
	 */
	boolean scrollTracking = true;
	protected boolean scrollingUp;
	protected int lastFirstVisible;
	ListView listView;
	private int logoResource = R.drawable.logo2;
		
	/**
	 * Updated by onScroll and read by trimTop and trimBottom to decide how many rows lie off
	 * screen.
	 */
	int firstVisibleIndex = 0;
	int remainingVisible = 0;
	/**
	 * Each flag turns false when a fetch at that end returns nothing, which stops further queries
	 * until a trim or reload sets it true again.
	 */
	boolean canLoadNewer = true;
	boolean canLoadOlder = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.listado_layout, null);
		// Retaining the instance keeps eventos and the other fields across a configuration change
		// while the view is rebuilt, which is why onResume can find a filled list.
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with registering in onResume, so reloads only happen while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A null or empty list goes through setupList, which also installs the scroll listener. A
		// filled list only reloads its data and reinstalls the listener on the current list view.
		if (eventos == null || eventos.size() == 0) {
			findProgressBar();
		} else {
			loadList();
			((EventosActivity) getActivity()).headerFragment.refresh();
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver,
			      new IntentFilter("actualizar_datos"));
	}

	/**
	 * Busca la ProgressBar y llama a setupList.
	 */
	public void findProgressBar() {
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.searchProgressBar);
		setupList();
	}

	/**
	 * Infla la lista con datos actualizados.
	 */
	public void loadList() {
		listView = (ListView) rootView.findViewById(R.id.listaEventos);
		// Resets the window to the first page of up to 12 events, dropping any rows fetched by
		// scrolling.
		eventos = EventoDao.getEventsPage(getActivity(), 0, 12);
		// Older pages can be fetched again below the first one.
		canLoadOlder = true;
		// Tracking starts from the new page size, so any later growth past it hides the progress
		// bar.
		maxScrollPosition = eventos.size();
		rowData = buildRows(eventos,true);
		adapter = new SimpleAdapter(getActivity(), rowData, R.layout.fila_layout,
			new String[] { "entrada", "fecha", "salida" }, new int[] {
					R.id.rowEntrada, R.id.rowFecha, R.id.rowSalida });
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		adapter.notifyDataSetChanged();
		TextView central = (TextView) rootView.findViewById(R.id.tvCentral);
		TextView entradaText = (TextView) rootView.findViewById(R.id.tvEntrada);
		TextView salidaText = (TextView)rootView.findViewById(R.id.tvSalida);
		if(eventos.size()<1){
			entradaText.setText("");
			salidaText.setText("");
			central.setText(R.string.listadoVacioString);
			((EventosActivity) getActivity()).setLogo(R.drawable.logo2); // Cambia el logo		
		} else {
			entradaText.setText(R.string.entradaString);
			salidaText.setText(R.string.salidaString);
			central.setText("");
		} 
	}

	
	/**
	 * Carga eventos a partir de la fecha pasada.	
	 * 
	 * @param date A partir de esta fecha
	 * @return true si encontró eventos de ese día. En caso contrario retorna false.
	 */
	public boolean loadEventsFrom(Date date) {
		boolean dataFound = true;
		// Fetches up to 10 events of the given day; on an empty result the current list is left
		// unchanged.
		ArrayList<Evento> events = EventoDao.getEventsOfDay(getActivity(), date,
				10, " DESC");
		if (events.size() > 0) {
			eventos.clear();
			eventos.addAll(events);
			if (rowData != null && !rowData.isEmpty())
				rowData.clear();
			// Rows are rebuilt in place because the adapter keeps a reference to this same rowData
			// list.
			rowData.addAll(buildRows(eventos,false));
			adapter.notifyDataSetChanged();
			canLoadOlder = true;
			canLoadNewer = true;
			loadOlderEvents();
			// Passing true makes the list scroll to index added, so the chosen day's first event
			// sits at the top after newer rows are put above it.
			loadNewerEvents(true);
		} else {
			dataFound = false;
		}
		return dataFound;
	}

	/**
	 * Carga la lista y configura el OnScrollListener del listView.
	 */
	public void setupList() {
		// Skips all work before the view exists or while the fragment is detached, because
		// getActivity and the views are needed below.
		if (rootView != null && isAdded()) {
			// Looked up each time: a retained fragment gets a new rootView after rotation.
			listView = (ListView) rootView.findViewById(R.id.listaEventos);
			eventos = EventoDao.getEventsPage(getActivity(), 0, 12);
			TextView central = (TextView) rootView.findViewById(R.id.tvCentral);
			TextView entradaText = (TextView) rootView.findViewById(R.id.tvEntrada);
			TextView salidaText = (TextView) rootView.findViewById(R.id.tvSalida);
			if (eventos != null && eventos.size() >= 1) {
				entradaText.setText(R.string.entradaString);
				salidaText.setText(R.string.salidaString);
				central.setText("");
				if (progressBar == null) {
					progressBar = (ProgressBar) rootView.findViewById(R.id.searchProgressBar);
				}
				if (progressBar != null) {
					// Shown during loading; buildRows or onScroll hides it again.
					progressBar.setVisibility(View.VISIBLE);
				}
				rowData = buildRows(eventos,true);
				adapter = new SimpleAdapter(getActivity(), rowData,
					R.layout.fila_layout,
					new String[] { "entrada", "fecha", "salida" }, new int[] {
							R.id.rowEntrada, R.id.rowFecha,
							R.id.rowSalida });
				listView.setAdapter(adapter);
				
				// OnScrollListener
				listView.setOnScrollListener(scrollListener);
			} 
			// ListView vacío
			else {
				entradaText.setText("");
				salidaText.setText("");
				central.setText(R.string.listadoVacioString);
				((EventosActivity) getActivity()).setLogo(R.drawable.logo2); // Cambia el logo
			}
		}
	}
	
	/**
	 * OnScrollListener del listView, instalado por setupList y por loadList.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view,
				int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			firstVisibleIndex = firstVisibleItem;
			// Counts rows below the last visible one; with 20 rows and position 18 visible last,
			// the result is 2, which triggers loading older events.
			remainingVisible = totalItemCount - listView.getLastVisiblePosition();
			if (firstVisibleIndex < 3 && canLoadNewer) {
				loadNewerEvents(false);
			}
			if (remainingVisible < 3 && canLoadOlder){
				loadOlderEvents();
			}
			if (scrollTracking) {
				// Growth past the recorded count means a fetch succeeded, so tracking stops and
				// the new total is recorded.
				if (totalItemCount > maxScrollPosition) {
					scrollTracking = false;
					if (progressBar != null
							&& progressBar.getVisibility() == View.VISIBLE) {
						progressBar.setVisibility(View.GONE);
					}
					maxScrollPosition = totalItemCount;
				} else if (visibleItemCount == totalItemCount) {
					if(canLoadNewer){
						loadNewerEvents(false);
					}
					if(canLoadOlder){
						loadOlderEvents();
					}
				} else {
					// la tabla PUEDE estar cargada enteramente
					if (totalItemCount > visibleItemCount) {
						scrollTracking = false;
						if (progressBar != null
								&& progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
						maxScrollPosition = totalItemCount;
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (view.getId() == listView.getId()) {
					final int position = listView.getFirstVisiblePosition();
					// Equal positions leave scrollingUp unchanged.
					if (position > lastFirstVisible) {
						scrollingUp = false;
					} else if (position < lastFirstVisible) {
						scrollingUp = true;
					}
					lastFirstVisible = position;
				}
			}
		}
	};

	/**
	 * Elimina los elementos más antiguos del final de la lista.
	 */
	private void trimBottom() {
		int trim = 0;
		// Trims only with more than 3 rows below the screen and more than 30 rows held, never
		// going below 30.
		if (remainingVisible > 3 && rowData.size() > 30) {
			int index = listView.getFirstVisiblePosition();
			View firstChild = listView.getChildAt(0);
			int top = 0;
			if (firstChild != null)
				top = firstChild.getTop();
			// Example: 40 rows and 15 remaining give trim 12, capped at 40 - 30 = 10.
			trim = remainingVisible-3;
			if (trim > rowData.size()-30)
				trim = rowData.size()-30;
			// Removing at the fixed index last drops rows last to the end, since each removal
			// shifts the next row into that slot; with 40 rows and trim 10, rows 30 to 39 go.
			int last = rowData.size() - trim;
			for ( int idx = 0; idx < trim; ++idx) {
				eventos.remove(last);
				rowData.remove(last);
			}
			// Rows below the screen were removed, so the same index and offset keep the view in
			// place.
			listView.setSelectionFromTop(index, top);
			adapter.notifyDataSetChanged();
			canLoadOlder = true;
		}
	}

	/**
	 * Elimina los elementos del principio de la lista.
	 */
	private void trimTop() {
		int trim = 0;
		if(rowData.size() > 30 && firstVisibleIndex > 3){
			int index = listView.getFirstVisiblePosition();
			View firstChild = listView.getChildAt(0);
			int top = 0;
			if (firstChild != null)
				top = firstChild.getTop();
			// Example: 37 rows with first visible 10 give trim 7, and the cap 37 - 30 = 7 keeps it
			// at 7.
			trim = firstVisibleIndex - 3;
			if (trim > rowData.size()-30)
				trim = rowData.size()-30;
			for ( int idx = 0; idx < trim; ++idx) {
				eventos.remove(0);
				rowData.remove(0);
			}
			adapter.notifyDataSetChanged();
			// Shifts the selection by trim because every row above it moved up by that amount,
			// keeping the same row on screen.
			listView.setSelectionFromTop(index-trim, top);
			canLoadNewer = true;
		}
	}

	final void loadOlderEvents(){
		// Revisa si hay más eventos
		if(eventos.size()>0){
			// Fetches up to 7 events whose entrada is before that of the last (oldest) event held.
			ArrayList<Evento> olderEvents = EventoDao.queryEvents(getActivity(), 
				"SELECT * FROM eventos WHERE entrada < ", 0, 7, " DESC", "'"
						+ eventos.get(eventos.size()-1).getEntrada() + "'");
			if(olderEvents.size()>0){
				// The first visible position and its pixel offset are saved so appending rows does
				// not move the view.
				int index = listView.getFirstVisiblePosition();
				View firstChild = listView.getChildAt(0);
				int top = 0;
				if (firstChild != null)
					top = firstChild.getTop();
				rowData.addAll(buildRows(olderEvents,false));
				eventos.addAll(olderEvents);
				adapter.notifyDataSetChanged();
				listView.setSelectionFromTop(index, top);
				// After growing at the bottom, the top is trimmed to keep the window bounded.
				trimTop();
			} else {
				canLoadOlder = false;
			}
			// Restarts tracking, so onScroll can hide the progress bar once the new rows are
			// counted.
			scrollTracking = true;
		}	
	}
	
	/**
	 * Fetches up to 7 events after the first (newest) event held and puts them ahead of it,
	 * keeping the view still or jumping to the top of the new rows.
	 */
	private int loadNewerEvents(boolean toTop){
		int top = 0;
		int added = 0;
		int total = 0;
		if(eventos.size()>0){
			newerEvents = EventoDao.queryEvents(getActivity(), 
				"SELECT * FROM eventos WHERE entrada > ", 0, 7, "", "'"
					+ eventos.get(0).getEntrada() + "'");
			added = newerEvents.size();
			if(newerEvents.size()>0){
				// Adding the batch size to the first visible position accounts for the rows about
				// to be put above it.
				int index = listView.getFirstVisiblePosition()+added;
				View firstChild = listView.getChildAt(0);
				if (firstChild != null)
					top = firstChild.getTop();
				// The batch is reversed and then the existing events are appended to it, so the
				// combined list replaces eventos.
				Collections.reverse(newerEvents);
				newerEvents.addAll(eventos);
				eventos.clear();
				eventos.addAll(newerEvents);
				rowData.clear();
				rowData.addAll(buildRows(eventos, false));
				adapter.notifyDataSetChanged();
				// After growing at the top, the bottom is trimmed; this must run before the
				// selection is set below.
				trimBottom();
				if(toTop)
					listView.setSelectionFromTop(added , 0);
				else 
					listView.setSelectionFromTop(index , top);
				canLoadNewer = true;
			} else {
				if(toTop)
					listView.setSelectionFromTop(0, 0);
				// With nothing newer, toTop still scrolls to the first row, and fetching newer
				// events stops.
				canLoadNewer = false;
			}
			// Tamaño de la lista combinada (nuevos + existentes)
			total = newerEvents.size();
		}
		return total;
	}
	
	/**
	 * Crea las filas, con formato, a partir de la lista de eventos pasada por parámetro
	 * 
	 * @param events Eventos a mostrar
	 * @param updateLogo true si hay que actualizar el logo
	 * @return Las filas para el adaptador
	 */
	private ArrayList<HashMap<String, String>> buildRows(ArrayList<Evento> events, boolean updateLogo) {
		// Each map uses the keys entrada, fecha and salida, which the adapters map to the three
		// row views.
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		if(events.size()>0){
			for (Evento evento : events) {
				HashMap<String, String> datum = new HashMap<String, String>();
				datum.put("entrada", evento.getHoraEntrada());
				// The word ayer for the day is replaced by the localized string for yesterday.
				if (evento != null && evento.getDiaEntrada() != null) {
					// Pongo ayer en el lugar de la fecha
					if (evento.getDiaEntrada().equals("ayer")) { 
						datum.put("fecha", getActivity().getString(R.string.fechaAyer));
					} else {
						datum.put("fecha", evento.getDiaEntrada());
					}
				}
				if (evento != null && evento.getHoraSalida() != null) {
					// Completa la hora de salida más reciente como "Está dentro"
					if (evento.getHoraSalida().equals("")) { 
						datum.put("salida", getActivity().getString(R.string.estaDentroString));
					} else {
						datum.put("salida", evento.getHoraSalida());
					}
				}
				data.add(datum);
			}
		}
		// Cambia el logo de acuerdo al último evento
		if (updateLogo && events.size() > 0 && events.get(0) != null && events.get(0).getHoraSalida() != null) { 
			if (events.get(0).getHoraSalida().equals("")) { 
				logoResource = R.drawable.logo1;
				((EventosActivity) getActivity()).setLogo(R.drawable.logo1);
			} else {
				logoResource = R.drawable.logo2;
				((EventosActivity) getActivity()).setLogo(R.drawable.logo2);
			}

		}
		// Oculta la ProgressBar del listado, si está visible
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
		return data;

	}

	/**
	 * Devuelve el código del logo correspondiente al último evento.
	 */
	public int getLogoResource() {
		// Returns the logo last chosen by buildRows when it was called with updateLogo true.
		return logoResource;
	}
	
	/**
	 * Update de la lista.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null
					&& intent.getAction().equals("actualizar_datos")) {
				// Only an extra newData set to true reloads the list, refreshes the header and
				// shows the updated-data message.
				if (intent.getExtras().getBoolean("newData")) {
					loadList();
					((EventosActivity) getActivity()).headerFragment.refresh();
					Toast.makeText(getActivity(),
						getString(R.string.datosActualizadosString),
						Toast.LENGTH_LONG).show();
				}
			}
		}
	};

}
