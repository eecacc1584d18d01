/*
 * Reads rows of the eventos SQLite table into Evento lists, with each public method building one
 * SQL statement and passing it to query. query opens the database, creates the table if it is
 * absent so reads on a fresh install return an empty list, walks the cursor, and closes both in
 * finally blocks. Time windows compare stored text, which works because yyyy-MM-dd HH:mm:ss sorts
 * the same way as time. The order argument is appended right after ORDER BY entrada, so callers
 * pass an empty string or one with a leading space, such as " DESC".
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennetec.whatsdog.database.Evento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lecturas de la tabla eventos (entrada, salida: "yyyy-MM-dd HH:mm:ss"), que llena una
 * sincronización externa a esta app.
 */
@SuppressLint("SimpleDateFormat")
public class EventoDao {

	public static final String DATABASE = "eventos.db";

	/**
	 * Newest first; offset 0 with count 12 returns the twelve most recent rows.
	 */
	public static ArrayList<Evento> getEventsPage(Context context, int offset, int count) {
		return query(context, "SELECT entrada, salida FROM eventos ORDER BY entrada DESC LIMIT ? OFFSET ?",
				String.valueOf(count), String.valueOf(offset));
	}

	public static ArrayList<Evento> getEventsOfDay(Context context, Date day, int count, String order) {
		// The window runs from midnight to 23:59:59 of the same day, with both ends included by
		// BETWEEN; any time on that day, such as 15:30, selects the same range.
		Date start = AppUtils.startOfDay(day);
		Calendar end = Calendar.getInstance();
		end.setTime(start);
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.SECOND, -1);
		return between(context, start, end.getTime(), order, count);
	}

	/**
	 * Ejecuta sql seguido de value (ya entre comillas), ordenado por entrada.
	 */
	public static ArrayList<Evento> queryEvents(Context context, String sql, int offset, int count,
			String order, String value) {
		// query reads only the entrada and salida columns, by name, so sql must select at least
		// those two.
		return query(context, sql + value + " ORDER BY entrada" + order + " LIMIT ? OFFSET ?",
				String.valueOf(count), String.valueOf(offset));
	}

	public static ArrayList<Evento> getEventsYesterday(Context context, Date now, String order) {
		return before(context, now, Calendar.HOUR_OF_DAY, 24, order);
	}

	public static ArrayList<Evento> getEventsLastWeek(Context context, Date now, String order) {
		return before(context, now, Calendar.DAY_OF_MONTH, 7, order);
	}

	public static ArrayList<Evento> getEventsLastMonth(Context context, Date now, String order) {
		return before(context, now, Calendar.MONTH, 1, order);
	}

	/**
	 * Steps back from the given instant with Calendar arithmetic: 24 hours, 7 days or one calendar
	 * month, not counted from midnight.
	 */
	private static ArrayList<Evento> before(Context context, Date now, int field, int amount, String order) {
		Calendar start = Calendar.getInstance();
		start.setTime(now);
		start.add(field, -amount);
		// A LIMIT of -1 sets no upper bound in SQLite, so every row in the window is returned.
		return between(context, start.getTime(), now, order, -1);
	}

	private static ArrayList<Evento> between(Context context, Date start, Date end, String order, int count) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return query(context, "SELECT entrada, salida FROM eventos WHERE entrada BETWEEN ? AND ? ORDER BY entrada"
				+ order + " LIMIT ?", format.format(start), format.format(end), String.valueOf(count));
	}

	private static ArrayList<Evento> query(Context context, String sql, String... args) {
		ArrayList<Evento> eventos = new ArrayList<Evento>();
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS eventos (entrada TEXT, salida TEXT)");
			Cursor cursor = db.rawQuery(sql, args);
			try {
				// getColumnIndexOrThrow throws if the statement returns no column named entrada or
				// salida.
				while (cursor.moveToNext())
					eventos.add(new Evento(cursor.getString(cursor.getColumnIndexOrThrow("entrada")),
							cursor.getString(cursor.getColumnIndexOrThrow("salida"))));
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return eventos;
	}
}
