/*
 * Checks Evento's display getters for entries dated relative to today, plus its Parcelable round
 * trip. Dates come from the current clock with the default calendar, so the expectations follow
 * the day the test runs on.
 */
package com.rennetec.whatsdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.rennetec.whatsdog.database.Evento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventoTest {

	/**
	 * Subtracts calendar days and keeps the current time of day.
	 */
	private static Date daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return cal.getTime();
	}

	private static String day(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(days));
	}

	@Test
	public void displayFieldsFollowTheEntryDay() {
		// An entry dated today shows no day label, yet the exit of the same row still shows its
		// full dd/MM/yyyy date.
		Evento today = new Evento(day(0) + " 00:00:00", day(0) + " 23:59:00");
		assertEquals("00:00", today.getHoraEntrada());
		assertEquals("", today.getDiaEntrada());
		assertEquals("23:59", today.getHoraSalida());
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), today.getDiaSalida());

		// Yesterday's entry reads ayer even at one second before midnight.
		assertEquals("ayer", new Evento(day(1) + " 23:59:59", "").getDiaEntrada());
		// The text "null" counts as missing, just like a null reference: hour getters return an
		// empty string and day getters return null.
		Evento older = new Evento(day(2) + " 07:05:00", "null");
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(daysAgo(2)),
				older.getDiaEntrada());
		assertEquals("", older.getHoraSalida());
		assertNull(older.getDiaSalida());

		Evento missing = new Evento("null", null);
		assertEquals("", missing.getHoraEntrada());
		assertNull(missing.getDiaEntrada());
		assertEquals("", new Evento("", "").getHoraEntrada());
	}

	@Test
	public void parcelRoundTripKeepsEveryField() {
		// The derived hour and day getters are checked on the copy as well, so they must come out
		// the same from the parcelled text.
		Evento evento = new Evento("2020-01-02 03:04:05", "2020-01-02 06:07:08");
		Parcel parcel = Parcel.obtain();
		evento.writeToParcel(parcel, 0);
		// Rewinds the parcel first, because createFromParcel reads from the current position.
		parcel.setDataPosition(0);
		Evento copy = Evento.CREATOR.createFromParcel(parcel);
		assertEquals(evento.getEntrada(), copy.getEntrada());
		assertEquals(evento.getSalida(), copy.getSalida());
		assertEquals("03:04", copy.getHoraEntrada());
		assertEquals("06:07", copy.getHoraSalida());
		assertEquals("02/01/2020", copy.getDiaEntrada());
		assertEquals("02/01/2020", copy.getDiaSalida());
	}
}
