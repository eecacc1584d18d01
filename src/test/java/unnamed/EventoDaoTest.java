/*
 * Checks EventoDao's time windows, day bounds, paging and raw queries against eleven rows placed
 * one second on either side of each boundary around a fixed midday now. insert is shared with the
 * other test classes to seed the same table the app reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rennetec.whatsdog.database.Evento;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventoDaoTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Timestamp now = Timestamp.valueOf("2026-03-10 12:00:00");

	/** Inserts a row as the outside sync does; the app creates the table. */
	public static void insert(Context context, String entrada, String salida) {
		// A one-row read first makes query create the table, so the insert also works on a fresh
		// database.
		EventoDao.getEventsPage(context, 0, 1);
		SQLiteDatabase db = context.openOrCreateDatabase(EventoDao.DATABASE, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		values.put("entrada", entrada);
		values.put("salida", salida);
		db.insert("eventos", null, values);
		db.close();
	}

	@Before
	public void fillTable() {
		// Each pair straddles an edge by one second, one row just inside the 24-hour, day, week or
		// month window and one just outside; the row after now must stay out of every window.
		String[] entradas = {
				"2026-03-10 12:00:01", // after now
				"2026-03-09 12:00:00", "2026-03-09 11:59:59", // 24 hours
				"2026-03-06 00:00:00", "2026-03-05 23:59:59", // day 5
				"2026-03-05 00:00:00", "2026-03-04 23:59:59",
				"2026-03-03 12:00:00", "2026-03-03 11:59:59", // week
				"2026-02-10 12:00:00", "2026-02-10 11:59:59"}; // month
		for (String entrada : entradas)
			insert(context, entrada, null);
	}

	/**
	 * Drops the first five characters (the year and its dash), so expectations read as MM-dd
	 * HH:mm:ss, each followed by a semicolon.
	 */
	private static String entradas(ArrayList<Evento> eventos) {
		StringBuilder text = new StringBuilder();
		for (Evento evento : eventos)
			text.append(evento.getEntrada().substring(5)).append(';');
		return text.toString();
	}

	@Test
	public void windowsBeforeNowKeepTheirEdge() {
		// BETWEEN includes both ends: the row exactly 24 hours back is kept, while the one a
		// second older and the one a second after now are not.
		assertEquals("03-09 12:00:00;", entradas(EventoDao.getEventsYesterday(context, now, " DESC")));
		assertEquals("03-09 12:00:00;03-09 11:59:59;03-06 00:00:00;03-05 23:59:59;03-05 00:00:00;03-04 23:59:59;03-03 12:00:00;",
				entradas(EventoDao.getEventsLastWeek(context, now, " DESC")));
		// An empty order sorts ascending; the month holds nine rows, from the one exactly a month
		// back up to the one exactly 24 hours back.
		ArrayList<Evento> month = EventoDao.getEventsLastMonth(context, now, "");
		assertEquals(9, month.size());
		assertEquals("2026-02-10 12:00:00", month.get(0).getEntrada());
		assertEquals("2026-03-09 12:00:00", month.get(8).getEntrada());
	}

	@Test
	public void dayHoldsItsFirstAndLastSecond() {
		// A mid-afternoon time still covers the whole day, first and last second included; with
		// count 1 and descending order only the last second remains, and a day with no rows gives
		// an empty list.
		assertEquals("03-05 23:59:59;03-05 00:00:00;",
				entradas(EventoDao.getEventsOfDay(context, Timestamp.valueOf("2026-03-05 15:30:00"), 10, " DESC")));
		assertEquals("03-05 23:59:59;",
				entradas(EventoDao.getEventsOfDay(context, Timestamp.valueOf("2026-03-05 15:30:00"), 1, " DESC")));
		assertEquals(0, EventoDao.getEventsOfDay(context, Timestamp.valueOf("2026-03-07 00:00:00"), 10, " DESC").size());
	}

	@Test
	public void pagesAndQueriesFollowOrderOffsetAndCount() {
		// Offset 1 skips the row after now, so the next two newest rows come back.
		assertEquals("03-09 12:00:00;03-09 11:59:59;", entradas(EventoDao.getEventsPage(context, 1, 2)));
		// SELECT * works because query reads entrada and salida by name.
		String sql = "SELECT * FROM eventos WHERE entrada < ";
		assertEquals("03-05 00:00:00;03-04 23:59:59;",
				entradas(EventoDao.queryEvents(context, sql, 0, 2, " DESC", "'2026-03-05 23:59:59'")));
		// Ascending from the oldest, three rows fall below the bound; offset 2 with count 1 then
		// returns the third of them.
		assertEquals("02-10 11:59:59;02-10 12:00:00;03-03 11:59:59;",
				entradas(EventoDao.queryEvents(context, sql, 0, 3, "", "'2026-03-05 23:59:59'")));
		assertEquals("03-03 11:59:59;", entradas(EventoDao.queryEvents(context, sql, 2, 1, "", "'2026-03-05 23:59:59'")));
	}
}
