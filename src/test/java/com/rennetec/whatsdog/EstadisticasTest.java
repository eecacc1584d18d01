/*
 * Checks the statistics page by filling the events table relative to the current time, opening the
 * pager's third page and reading its text views.
 */
package com.rennetec.whatsdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.rennetec.whatsdog.adapters.MiViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import unnamed.EventoDaoTest;

@RunWith(RobolectricTestRunner.class)
public class EstadisticasTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private EventosActivity activity;

	@Before
	public void runTasksInPlace() {
		// With AsyncTasks running inline on the calling thread, StatsTask's background step needs
		// no thread pool, and idling the main looper delivers its result before the assertions
		// read the views.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The entry is hoursAgo before now and the exit minutes later, both cut to yyyy-MM-dd
	 * HH:mm:ss; a negative minutes value stores a null exit. For example, insert(2, 30) enters two
	 * hours ago and leaves ninety minutes ago.
	 */
	private void insert(double hoursAgo, int minutes) {
		long entrada = System.currentTimeMillis() - (long) (hoursAgo * 3600000);
		EventoDaoTest.insert(context, new Timestamp(entrada).toString().substring(0, 19),
				minutes < 0 ? null : new Timestamp(entrada + minutes * 60000L).toString().substring(0, 19));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void openStats() {
		activity = EventosActivityTest.startLoggedIn();
		((MiViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the resources textoFijoVariable<first> through textoFijoVariable<last> by reflection
	 * on R.string, so an index with no field throws NoSuchFieldException.
	 */
	private List<String> texts(int first, int last) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (int i = first; i <= last; i++)
			texts.add(context.getString(R.string.class.getField("textoFijoVariable" + i).getInt(null)));
		return texts;
	}

	@Test
	public void pageShowsEachPeriod() throws Exception {
		insert(2, 30);
		insert(1, -1);          // open: an entry without time
		insert(23.9, 0);
		insert(24.1, 60);       // week and month only
		insert(24 * 6.9, 5);
		insert(24 * 20, 10);    // month only
		insert(24 * 40, 10);    // none
		openStats();
		assertEquals("3", text(R.id.tvEntradas24));
		assertEquals("30 min", text(R.id.tvTiempo24hs));
		// (3 entries + 30 minutes) x 0.44033 = 14.5, truncated
		assertEquals("14%", text(R.id.tvPorcentajeCirculo));
		// Only membership in phrases 1 to 14 is required, not a particular phrase.
		assertTrue(texts(1, 14).contains(text(R.id.tvTextoFijo)));
		// The week adds the rows 24.1 hours and 6.9 days back, for 5 entries and 30 + 60 + 5 = 95
		// minutes; the month adds the 20-day row, for 6 entries and 105 minutes. The open row
		// counts as an entry but adds no minutes.
		assertEquals("5", text(R.id.tvEntradasSemana));
		assertEquals("95 min", text(R.id.tvTiempoSemana));
		assertEquals("6", text(R.id.tvEntradasMes));
		assertEquals("105 min", text(R.id.tvTiempoMes));
	}

	@Test
	public void percentageIsCappedAt100() throws Exception {
		// One five-hour stay gives (1 + 300) x 0.44033, about 132, which shows as 100% and draws
		// from phrases 43 to 56.
		insert(6, 300);
		openStats();
		assertEquals("100%", text(R.id.tvPorcentajeCirculo));
		assertTrue(texts(43, 56).contains(text(R.id.tvTextoFijo)));
	}
}
