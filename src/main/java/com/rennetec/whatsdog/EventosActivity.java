/*
 * Hosts either a login fragment or a three-page pager, chosen by whether an account email is
 * stored in the app's private preferences. With an email present, onCreate builds the pager at
 * once; otherwise it adds FragLogin to the container, and FragLogin calls onAccountSelected after
 * saving an account, which swaps the login out for the pages. onAttachFragment keeps references to
 * the header and listing fragments, so setLogo and showDayEvents work only once those fragments
 * are attached.
 */
package com.rennetec.whatsdog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Toast;

import com.rennetec.whatsdog.adapters.MiViewPager;
import com.rennetec.whatsdog.fragments.FragCabecera;
import com.rennetec.whatsdog.fragments.FragEstadisticas;
import com.rennetec.whatsdog.fragments.FragHistorial;
import com.rennetec.whatsdog.fragments.FragListado;
import com.rennetec.whatsdog.fragments.FragLogin;

import java.util.Date;

/**
 * Activity principal: la cabecera con el logo y, tras elegir una cuenta, las páginas de listado,
 * historial y estadísticas.
 */
public class EventosActivity extends FragmentActivity {

	public FragCabecera headerFragment;
	public FragListado fragListado;
	private MiViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventos_layout);
		pager = (MiViewPager) findViewById(R.id.pager);
		// The preference file is named after the app_name string, and any non-null mEmail counts
		// as signed in.
		if (getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getString("mEmail", null) != null) {
			showPages();
		} else if (savedInstanceState == null) {
			// Skipped on recreation because the fragment manager restores the login fragment
			// itself, and adding it again would stack a second one in the container.
			getSupportFragmentManager().beginTransaction().add(R.id.contenedor, new FragLogin()).commit();
		}
	}

	/**
	 * Guarda la cabecera y la página de listado a medida que se crean o se restauran.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof FragCabecera)
			headerFragment = (FragCabecera) fragment;
		else if (fragment instanceof FragListado)
			fragListado = (FragListado) fragment;
	}

	private void showPages() {
		// FragmentPagerAdapter asks getItem only for positions that have no fragment yet, so after
		// a restore the pages come back through onAttachFragment rather than from here.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return new FragListado();
					case 1:
						return new FragHistorial();
					default:
						return new FragEstadisticas();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
	}

	public void setLogo(int logoResource) {
		headerFragment.setLogo(logoResource);
	}

	/**
	 * Llamado por FragLogin después de guardar la cuenta elegida.
	 */
	public void onAccountSelected() {
		FragmentManager manager = getSupportFragmentManager();
		// Removes whatever fills the container, which is the login fragment at this point, before
		// the pages are shown.
		manager.beginTransaction().remove(manager.findFragmentById(R.id.contenedor)).commit();
		showPages();
	}

	/**
	 * Muestra en el listado los eventos del día tocado en el calendario.
	 */
	public void showDayEvents(Date date) {
		// Moves to the listing page only when loadEventsFrom reports that the day had events;
		// otherwise the current page stays and a toast explains why.
		if (fragListado.loadEventsFrom(date))
			pager.setCurrentItem(0);
		else
			Toast.makeText(this, R.string.sinEventosString, Toast.LENGTH_LONG).show();
	}
}
