/*
 * Runs the statistics work for one FragEstadisticas in three steps: setLoaded before starting,
 * triggerDayStats off the main thread, then triggerShowStats on the main thread once that
 * finishes, each through a static method given the stored fragment.
 */
package unnamed;

import android.os.AsyncTask;

import com.rennetec.whatsdog.fragments.FragEstadisticas;

/**
 * Calcula las estadísticas del día, la semana y el mes en segundo plano y las muestra al terminar.
 */
public class StatsTask extends AsyncTask<Void, Void, Void> {

	private final FragEstadisticas estadisticas;

	public StatsTask(FragEstadisticas estadisticas) {
		this.estadisticas = estadisticas;
	}

	@Override
	protected void onPreExecute() {
		FragEstadisticas.setLoaded(estadisticas, true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		FragEstadisticas.triggerDayStats(estadisticas);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		FragEstadisticas.triggerShowStats(estadisticas);
	}
}
