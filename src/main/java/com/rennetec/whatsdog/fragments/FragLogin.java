package com.rennetec.whatsdog.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rennetec.whatsdog.EventosActivity;
import com.rennetec.whatsdog.R;

import unnamed.DialogUtils;

/**
 * Fragmento de inicio de sesión: permite elegir una cuenta de Google.
 * 
 */
public class FragLogin extends Fragment {
	// Constantes
	public static String typeKey = "type_key";
	
	// Declaraciones
	private View rootView;							// View de este fragmento
	/**
	 * Set in onAttach. The dialog radio buttons and saveSelectionAndLaunch rely on it being
	 * non-null.
	 */
	Activity activity;								// activity padre
	private FragLogin loginFragment;				// autorreferencia para las clases internas
	SharedPreferences preferences;					// referencia a las preferencias
	/**
	 * Filled by a radio button click, by the single-account default or by the dialog's fallback to
	 * the first account.
	 */
	String selectedEmail;
	int selectedIndex;
	/**
	 * True only after the account dialog has been built. The login button then reopens the dialog
	 * instead of saving directly.
	 */
	boolean multipleAccounts = false;
	private RadioGroup accountGroup;
	private AccountManager accountManager;
	String[] accountNames;
	AlertDialog accountDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.login_layout, null);
		
		// Devuelve la lista de cuentas
		accountNames = fetchGoogleAccounts();
		
		// note that 'this' doesn't work for inner classes
		loginFragment = this;
		
		// Arrancar
		preferences = getActivity().getSharedPreferences(
				getString(R.string.app_name), Context.MODE_PRIVATE);
		
 		// The button listener reads accountDialog only when clicked, so it can be set up before
 		// the dialog exists.
 		setupLoginButton();
		
		if(preferences != null){	// si hay objeto de preferences
			if (accountNames.length > 1) { //Si hay más de una cuenta
				// This only builds the dialog. It is shown when the login button is pressed.
				createAccountDialog();
			} else if (accountNames.length > 0){
				selectedEmail = accountNames[0]; // Coloca la primera y una sola cuenta por default
			} else {
				DialogUtils.showMessage(getActivity(),
						getString(R.string.noHayCuentas), true);
			}
		} else {	// sin objeto de preferences
			DialogUtils.showMessage(getActivity(),
					getString(R.string.errorDesconocido), true);
		}
		return rootView;
	}
	
	public void showMessage(final String message) {
		DialogUtils.showInfo(getActivity(), message);
	}

	/**
	 * Guarda en las preferencias compartidas los datos de la cuenta elegida
	 * y avisa a la activity.
	 */
	public void saveSelectionAndLaunch() {
		// Runs on the UI thread whatever the calling thread, because it ends by calling into the
		// activity.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (preferences != null) { // Si hay objeto de SharedPreferences
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("indiceCuenta", selectedIndex);
					editor.putString("mEmail", selectedEmail);
					// commit writes synchronously, so the saved email is stored before
					// onAccountSelected runs.
					editor.commit();
					
					((EventosActivity) activity).onAccountSelected();
				}
			}
		});
	}
	
	/**
	 * Devuelve una lista de los nombres de las cuentas de Google del dispositivo.
	 * 
	 * @return Lista de cuentas
	 */
	private String[] fetchGoogleAccounts() {
		accountManager = AccountManager.get(getActivity());
		// Only Google accounts. An empty array leads to the "no accounts" message.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		String[] accountsNames = new String[accounts.length];
		for (int i = 0; i < accountsNames.length; i++) {
			accountsNames[i] = accounts[i].name;
		}
		return accountsNames;
	}

	/**
	 * Configura el botón de login.
	 */
	private void setupLoginButton() {
		// Instancia del botón de login y de un click listener.
		Button loginButton = (Button) rootView.findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (multipleAccounts) {	// En caso de que haya que seleccionar entre cuentas
					accountDialog.show();
				} else {
					saveSelectionAndLaunch();
				}
			}
		});
	}
	
	/**
	 * Crea el diálogo de elección de cuenta 
	 */
	private void createAccountDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());
		// Infla el template de diálogo y busca los RadioButtons.
		View contenido = View.inflate(getActivity(),
				R.layout.seleccionador_cuentas, null);
		accountGroup = (RadioGroup) contenido
				.findViewById(R.id.listaDeCuentas);
		// Crea un RadioButton por cada cuenta
		addAccountRadioButtons();
		dialogBuilder.setTitle(getString(R.string.tvSeleccionarCtasString));
		// Not cancelable: only the two buttons close it. After Cancel the login button can show it
		// again.
		dialogBuilder.setView(contenido)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.seleccionarString), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Coloca por default la primera cuenta de la lista, en caso que no se seleccione una.
						if(selectedEmail == null || selectedEmail.equals(""))
							selectedEmail = accountNames[0];
						saveSelectionAndLaunch();
					}
				})
				.setNegativeButton(getString(R.string.cancelarString), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		accountDialog = dialogBuilder.create();
		multipleAccounts = true;
	}

	/**
	 * Agrega RadioButtons al diálogo
	 */
	private void addAccountRadioButtons(){
		for(String accountName: accountNames){
			RadioButton radioButton = createAccountRadioButton();
			radioButton.setText(accountName);
			accountGroup.addView(radioButton);
		}
	}
	
	/**
	 * Crea un RadioButton que guarda la cuenta elegida al pulsarlo.
	 */
	private RadioButton createAccountRadioButton() {
		RadioButton radioButton = new RadioButton(activity);
		radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioButton.setPadding(10, 0, 60, 0);
		Drawable radioButtonDrawable = getResources().getDrawable(android.R.drawable.btn_radio);
		radioButton.setBackgroundDrawable(null);
		radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, radioButtonDrawable, null);
		radioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button text is the account name, so it is taken as the selected email.
				selectedEmail = ((RadioButton) v).getText().toString();
				selectedIndex = accountGroup.indexOfChild(v);
			}
		});
		return radioButton;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
}
