/*
 * Shows one status image in the activity's header; refresh takes the resource id from the
 * activity's listing fragment, so that fragment must be attached, and setLogo needs onCreateView
 * to have run first.
 */
package com.rennetec.whatsdog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rennetec.whatsdog.EventosActivity;

/**
 * Cabecera de la activity: muestra el logo de estado del último evento.
 */
public class FragCabecera extends Fragment {

	private ImageView logo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The ImageView is the fragment's whole view, so getView returns it directly.
		logo = new ImageView(getActivity());
		return logo;
	}

	/**
	 * Muestra el logo que informa el listado.
	 */
	public void refresh() {
		setLogo(((EventosActivity) getActivity()).fragListado.getLogoResource());
	}

	public void setLogo(int logoResource) {
		logo.setImageResource(logoResource);
	}
}
