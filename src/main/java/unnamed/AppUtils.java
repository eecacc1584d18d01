/*
 * Compares calendar days in the default time zone by cutting each date back to local midnight.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class AppUtils {

	/**
	 * Días de calendario desde la fecha dada hasta hoy: 0 hoy, 1 ayer, y así.
	 */
	public static long daysFromToday(Date date) {
		// Redondea para que un cambio de horario (días de 23 o 25 horas) no altere la cuenta.
		return Math.round((startOfDay(new Date()).getTime() - startOfDay(date).getTime()) / 86400000d);
	}

	/**
	 * Clears every time field, so a date at 15:30 becomes 00:00:00.000 of the same local day.
	 */
	static Date startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
