/*
 * Builds alerts whose only button is OK; showInfo is the form that leaves the activity open.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Diálogos de aviso con un botón OK.
 */
public class DialogUtils {

	/**
	 * @param closeActivity true si OK también cierra la activity
	 */
	public static void showMessage(final Activity activity, String message, final boolean closeActivity) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is captured when the dialog is built, and only this
						// positive-button listener calls finish, so dismissing by back or an
						// outside touch never closes the activity.
						if (closeActivity)
							activity.finish();
					}
				})
				.show();
	}

	public static void showInfo(Activity activity, String message) {
		showMessage(activity, message, false);
	}
}
