/*
 * Tests DbHelper's tables through the app's Parser and DbHelper calls on the test's database. One
 * test feeds two location replies with the same location_id and checks that the second replaces
 * the first, along with lookups by id and name, the latest date and a full delete. The other
 * inserts trip, trip-detail and booking rows, checks that clearTable empties only the trip-details
 * table, and that onUpgrade leaves the trip table empty.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a minimal location reply with one location_data element for id 5; only the place and
	 * last_update vary.
	 */
	private static String locations(String place, String date) {
		return "<?xml version='1.0' encoding='UTF-8'?><georadius><data><location_data location_id=\"5\" place=\""
				+ place + "\" latitude=\"28.5\" longitude=\"77.1\" last_update=\"" + date + "\"/></data></georadius>";
	}

	@Test
	public void locationCacheInsertsThenUpdatesByLocationId() {
		Parser.parseSaveLocations(locations("Depot", "2026-12-01 10:00:00"), app);
		Parser.parseSaveLocations(locations("North Depot", "2026-12-02 10:00:00"), app);
		DbHelper db = new DbHelper(app).openToRead();
		// The same id stored twice leaves one row, which holds the newer name.
		assertEquals(1, db.getPlaceNameList().size());
		assertEquals("North Depot", db.PlaceName("5"));
		assertEquals("5", db.PlaceId("North Depot"));
		// An unknown id gives an empty string rather than null.
		assertEquals("", db.PlaceName("6"));
		assertEquals("2026-12-02 10:00:00", db.getLastDate());
		db.deleteAllRows();
		assertEquals(0, new DbHelper(app).openToRead().getPlaceNameList().size());
		// Reads the place element out of a GPS location reply.
		assertEquals("Sector 14", Parser.parseGpsLocation("<georadius><data><place>Sector 14</place></data></georadius>"));
	}

	@Test
	public void tripAndBookingTablesStoreAndClearRows() {
		DbHelper db = new DbHelper(app).openToWrite();
		assertTrue(db.insertNewLocations("2026-12-01 10:00:00", 28.5, 77.1, "0.4", "12", "1", "7") > 0);
		assertTrue(db.insertTripLocations("2026-12-01 10:00:00", "28.5", "77.1", "2026-12-01 10:20:00", 28.6, 77.2,
				"5.1", 15.0) > 0);
		assertTrue(db.insertBookingDetails("Asha", "Sector 14", "9876543210", "2026-12-01 11:00:00", "D1", "S1", "T1",
				28.5, 77.1, "open", "0") > 0);
		db.clearTable();
		// clearTable empties the trip-details table but leaves the trip table's row.
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getOurdatabase(), DbHelper.TripDetailsTable));
		assertEquals(1, DatabaseUtils.queryNumEntries(db.getOurdatabase(), DbHelper.TripTable));

		// Calls onUpgrade from 1 to 2 directly on the open database through an inner SQLiteHelper;
		// afterwards the trip table has no rows.
		db.new SQLiteHelper(app, DbHelper.Databasnam, null, DbHelper.Version).onUpgrade(db.getOurdatabase(), 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getOurdatabase(), DbHelper.TripTable));
	}
}
