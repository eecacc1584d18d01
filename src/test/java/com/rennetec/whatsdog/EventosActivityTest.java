/*
 * Drives EventosActivity through Robolectric: login with zero, one or several accounts, the
 * newest-first event list with its paging and reloads, the header logo, the calendar page and the
 * pager's swipe switch. Rows go straight into the events table through EventoDaoTest.insert, and a
 * stored mEmail preference stands for a signed-in user. Helpers read list rows as
 * entrada|fecha|salida and the header image's source resource. The main looper is paused, so tests
 * call idle after clicks and broadcasts and before asserting.
 */
package com.rennetec.whatsdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rennetec.whatsdog.adapters.MiViewPager;
import com.rennetec.whatsdog.fragments.FragLogin;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import hirondelle.date4j.DateTime;
import unnamed.EventoDaoTest;

@RunWith(RobolectricTestRunner.class)
public class EventosActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void resetBroadcasts() {
		// LocalBroadcastManager keeps its receivers in a static singleton; clearing it stops
		// receivers registered by one test's activity from hearing the next test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Formats today minus daysAgo calendar days; at(1, "21:10:00") gives yesterday's date followed
	 * by that time, the same text shape the table stores.
	 */
	private static String day(String pattern, int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	private static String at(int daysAgo, String hour) {
		return day("yyyy-MM-dd", daysAgo) + " " + hour;
	}

	private void addAccounts(String... names) {
		for (String name : names)
			shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
	}

	private String savedEmail() {
		return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
				.getString("mEmail", null);
	}

	static EventosActivity startLoggedIn() {
		return loggedIn().get();
	}

	/**
	 * Writes the preference before building the activity so onCreate takes the signed-in branch;
	 * setup runs the lifecycle through resume and returns the controller for tests that recreate
	 * the activity.
	 */
	private static ActivityController<EventosActivity> loggedIn() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
				.edit().putString("mEmail", "a@example.com").commit();
		return Robolectric.buildActivity(EventosActivity.class).setup();
	}

	private static ListView list(EventosActivity activity) {
		return (ListView) activity.findViewById(R.id.listaEventos);
	}

	@SuppressWarnings("unchecked")
	private static String row(EventosActivity activity, int position) {
		// Each adapter item is a map whose fecha entry holds the day label: empty for today, Ayer
		// for yesterday, and the full date for older rows.
		HashMap<String, String> row = (HashMap<String, String>) list(activity).getAdapter().getItem(position);
		return row.get("entrada") + "|" + row.get("fecha") + "|" + row.get("salida");
	}

	private static int logo(EventosActivity activity) {
		// The header fragment's root view is the ImageView itself, so the source resource of its
		// drawable identifies the logo being shown.
		ImageView logo = (ImageView) activity.headerFragment.getView();
		return shadowOf(logo.getDrawable()).getCreatedFromResId();
	}

	private static MiViewPager pager(EventosActivity activity) {
		return (MiViewPager) activity.findViewById(R.id.pager);
	}

	@Test
	public void startShowsLoginUntilAnAccountIsSaved() {
		addAccounts("a@example.com");
		EventosActivity activity = Robolectric.buildActivity(EventosActivity.class).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof FragLogin);
		// Without a stored email the pager has no adapter while the login shows; with one,
		// onCreate goes straight to the pages.
		assertNull(pager(activity).getAdapter());

		activity = startLoggedIn();
		assertNull(activity.findViewById(R.id.login));
		assertNotNull(list(activity));
	}

	@Test
	public void oneAccountIsSavedByTheLoginButton() {
		addAccounts("solo@example.com");
		EventosActivity activity = Robolectric.buildActivity(EventosActivity.class).setup().get();
		// A single account is saved by the click alone, with no selection step.
		activity.findViewById(R.id.login).performClick();
		idle();
		assertEquals("solo@example.com", savedEmail());
		assertNull(activity.findViewById(R.id.login));
		assertEquals(3, pager(activity).getAdapter().getCount());
		assertNotNull(list(activity));
	}

	@Test
	public void severalAccountsArePickedInTheDialog() {
		addAccounts("uno@example.com", "dos@example.com");
		EventosActivity activity = Robolectric.buildActivity(EventosActivity.class).setup().get();
		activity.findViewById(R.id.login).performClick();
		// With two accounts the click opens a dialog that lists them as radio buttons in the order
		// they were added.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		RadioGroup group = (RadioGroup) dialog.findViewById(R.id.listaDeCuentas);
		assertEquals(2, group.getChildCount());
		RadioButton second = (RadioButton) group.getChildAt(1);
		assertEquals("dos@example.com", second.getText().toString());
		second.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("dos@example.com", savedEmail());
		assertNotNull(list(activity));
	}

	@Test
	public void noAccountShowsTheMessageAndOkCloses() {
		// With no accounts, the message dialog appears during setup and its OK button finishes the
		// activity.
		EventosActivity activity = Robolectric.buildActivity(EventosActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.noHayCuentas), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listShowsNewestEventsAndTheLogoFollowsTheNewest() {
		EventoDaoTest.insert(context, at(5, "08:00:00"), at(5, "08:45:00"));
		EventoDaoTest.insert(context, at(1, "21:10:00"), at(1, "21:40:00"));
		EventoDaoTest.insert(context, at(0, "00:05:00"), null);
		EventosActivity activity = startLoggedIn();
		assertEquals(3, list(activity).getAdapter().getCount());
		// Today's open row comes first, with no day label and Está dentro in place of an exit
		// time.
		assertEquals("00:05||Está dentro", row(activity, 0));
		assertEquals("21:10|Ayer|21:40", row(activity, 1));
		assertEquals("08:00|" + day("dd/MM/yyyy", 5) + "|08:45", row(activity, 2));
		assertEquals("Entrada", ((TextView) activity.findViewById(R.id.tvEntrada)).getText().toString());
		// The header shows logo1 when the newest row is an open one; the empty table in the next
		// test shows logo2.
		assertEquals(R.drawable.logo1, logo(activity));
	}

	@Test
	public void emptyTableShowsTheEmptyText() {
		EventosActivity activity = startLoggedIn();
		assertEquals(context.getString(R.string.listadoVacioString),
				((TextView) activity.findViewById(R.id.tvCentral)).getText().toString());
		assertEquals(R.drawable.logo2, logo(activity));
	}

	/**
	 * Selecting the last row and idling lets the list load more rows; the count is read after
	 * that.
	 */
	private static int scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		return list.getAdapter().getCount();
	}

	/** One event a day, 10:00 to 10:30, from 40 days ago to yesterday. */
	private void insertFortyDays() {
		// i = 0 inserts the row from 40 days ago and i = 39 the one from yesterday, so row k of
		// the newest-first list is k + 1 days ago.
		for (int i = 0; i < 40; i++)
			EventoDaoTest.insert(context, at(40 - i, "10:00:00"), at(40 - i, "10:30:00"));
	}

	@Test
	public void scrollingNearTheEndLoadsOlderEvents() {
		insertFortyDays();
		EventosActivity activity = startLoggedIn();
		ListView list = list(activity);
		int loaded = list.getAdapter().getCount();
		// The first load holds fewer than all forty rows, and the first row past it must be loaded
		// + 1 days ago, so the next page arrives with no gap and no repeat.
		assertTrue(loaded < 40);
		assertTrue(scrollToEnd(list) > loaded);
		assertEquals("10:00|" + day("dd/MM/yyyy", loaded + 1) + "|10:30", row(activity, loaded));
	}

	@Test
	public void reloadedListKeepsLoadingOlderEvents() {
		// Empty at the start, then filled by an update broadcast.
		EventosActivity activity = startLoggedIn();
		// Rows inserted after the activity started stay hidden until an actualizar_datos broadcast
		// arrives with newData true.
		insertFortyDays();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		broadcasts.sendBroadcast(new Intent("actualizar_datos").putExtra("newData", true));
		idle();
		// The first load in the calendar test holds 12 rows, so a count above 12 shows that paging
		// still works after the reload.
		assertTrue(scrollToEnd(list(activity)) > 12);
		// Down to the oldest event, then the first page again.
		for (int i = 0; i < 10; i++)
			scrollToEnd(list(activity));
		// Ten extra scrolls reach the row from 40 days ago; the second broadcast must then start
		// over from the newest page and still page further.
		assertEquals("10:00|" + day("dd/MM/yyyy", 40) + "|10:30", row(activity, list(activity).getAdapter().getCount() - 1));
		broadcasts.sendBroadcast(new Intent("actualizar_datos").putExtra("newData", true));
		idle();
		assertTrue(scrollToEnd(list(activity)) > 12);
	}

	@Test
	public void rotatedListShowsAndLoadsItsEvents() {
		// Recreating right after start rebuilds the list fragment; rows inserted afterwards must
		// appear after pause and resume, so the restored fragment still reloads.
		ActivityController<EventosActivity> controller = loggedIn();
		controller.recreate();
		insertFortyDays();
		controller.pause().resume();
		idle();
		assertTrue(list(controller.get()).getAdapter().getCount() >= 12);
		// A second recreation must still page past the first 12 rows.
		controller.recreate();
		idle();
		assertTrue(scrollToEnd(list(controller.get())) > 12);
	}

	@Test
	public void updateBroadcastReloadsOnlyWithNewData() {
		EventoDaoTest.insert(context, at(2, "10:00:00"), at(2, "11:00:00"));
		EventosActivity activity = startLoggedIn();
		EventoDaoTest.insert(context, at(0, "00:01:00"), null);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		// An update with newData false is ignored: the row inserted after start stays hidden and
		// no toast appears.
		broadcasts.sendBroadcast(new Intent("actualizar_datos").putExtra("newData", false));
		idle();
		assertEquals(1, list(activity).getAdapter().getCount());
		assertNull(ShadowToast.getLatestToast());

		// With newData true the list reloads, the new open row comes first, the logo follows it,
		// and a toast reports the update.
		broadcasts.sendBroadcast(new Intent("actualizar_datos").putExtra("newData", true));
		idle();
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals("00:01||Está dentro", row(activity, 0));
		assertEquals(R.drawable.logo1, logo(activity));
		assertEquals(context.getString(R.string.datosActualizadosString), ShadowToast.getTextOfLatestToast());
	}

	private static void tapDay(EventosActivity activity, Calendar day) {
		// Caldroid keeps a fixed ring of month pages, so the pager item modulo NUMBER_OF_PAGES
		// picks the page on screen; its grid cells are DateTime values with months counted from 1,
		// hence the +1 against Calendar.
		CaldroidFragment caldroid = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
		int page = caldroid.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES;
		GridView grid = caldroid.getFragments().get(page).getGridView();
		for (int position = 0; position < grid.getCount(); position++) {
			DateTime cell = (DateTime) grid.getItemAtPosition(position);
			if (cell.getYear() == day.get(Calendar.YEAR) && cell.getMonth() == day.get(Calendar.MONTH) + 1
					&& cell.getDay() == day.get(Calendar.DAY_OF_MONTH)) {
				// getChildAt counts only visible children, so the position is shifted by the first
				// visible one.
				View view = grid.getChildAt(position - grid.getFirstVisiblePosition());
				grid.performItemClick(view, position, grid.getItemIdAtPosition(position));
				return;
			}
		}
		// Reached only when no cell of the shown month matches the day.
		throw new AssertionError("day not in the calendar");
	}

	@Test
	public void tappingACalendarDayShowsItsEvents() {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		String firstDay = new SimpleDateFormat("yyyy-MM-dd").format(first.getTime());
		EventoDaoTest.insert(context, firstDay + " 08:00:00", firstDay + " 08:30:00");
		// substring(0, 8) keeps the year-month prefix with its dash, so these twenty open rows
		// fall on the 20th at minutes 00:10 to 00:29.
		for (int i = 10; i < 30; i++)
			EventoDaoTest.insert(context, firstDay.substring(0, 8) + "20 00:" + i + ":00", null);
		EventosActivity activity = startLoggedIn();
		// Twenty-one rows exist in all, but the first load shows only 12.
		assertEquals(12, list(activity).getAdapter().getCount());
		// Page 1 holds the calendar that tapDay searches.
		pager(activity).setCurrentItem(1);
		idle();

		Calendar second = (Calendar) first.clone();
		second.add(Calendar.DAY_OF_MONTH, 1);
		// The second of the month has no rows, so the pager stays on page 1 and the empty-day
		// toast shows.
		tapDay(activity, second);
		idle();
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals(context.getString(R.string.sinEventosString), ShadowToast.getTextOfLatestToast());

		// The first of the month has a row, so tapping it switches to page 0.
		tapDay(activity, first);
		idle();
		assertEquals(0, pager(activity).getCurrentItem());
		// The day's event (it has no older one) under the newer events loaded around it.
		int last = list(activity).getAdapter().getCount() - 1;
		assertTrue(row(activity, last).startsWith("08:00|"));
		assertTrue(row(activity, last - 1).startsWith("00:10|"));
	}

	/**
	 * Drags right to left from near the right edge to x = 10 over 110 ms, in ten move steps of a
	 * twelfth of the width each; this drag moves the pager forward one page.
	 */
	private static void swipe(View view) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
		for (int step = 1; step <= 10; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					view.getWidth() - 10 - step * view.getWidth() / 12f, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	@Test
	public void pagingSwitchStopsSwipesButNotCode() {
		MiViewPager pager = pager(startLoggedIn());
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		// The first swipe moved from page 0 to 1; with paging disabled the second swipe leaves it
		// there, while setCurrentItem still moves it.
		pager.setPagingEnabled(false);
		swipe(pager);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
	}
}
