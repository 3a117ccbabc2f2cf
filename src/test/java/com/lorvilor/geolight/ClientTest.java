/*
 * Checks the route service's socket client against a GeoServer on a local socket port. Before each
 * test, setUp points the stored user id, hash key, socket address and reporting time at that
 * server and stores one TRACK row in the database; tearDown stops the server. The first test
 * expects the stored row to reach the server's record log and leave the database, and a
 * REPORTING_TIME_UPDATE command broadcast by the server to change the stored reporting time. The
 * second expects privacy mode to keep track rows, stored or live, off the server.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;

import geoserver.GeoServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	/**
	 * The trailing "~" is the end-of-message mark that GeoServer splits on and does not log, so
	 * the first test looks for the row with it removed.
	 */
	private static final String ROW = "TRACK|101|5f2b9c1e|28.5|77.1|2026-12-12 10:00:00|12|0|~";
	private File log;
	private GeoServer server;
	private AppPreference pref;
	private DbHelper db;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		log = File.createTempFile("records", ".log");
		// Port 0 lets the system pick free ports, so the socket port saved below must be read back
		// from the server after it is created.
		server = new GeoServer(0, 0, new File("stubs/server/drivers.txt"), log);
		server.start();
		pref = AppPreference.getInstance(RuntimeEnvironment.getApplication());
		pref.saveUserId("101");
		pref.saveHashKey("5f2b9c1e");
		pref.saveSocketIP("127.0.0.1");
		pref.saveSocketPort(String.valueOf(server.socketPort()));
		pref.saveReportingTime("2");
		db = new DbHelper(RuntimeEnvironment.getApplication());
		db.saveTrack(ROW, "2026-12-12 10:00:00", 0, "TRACK");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void sendsStoredRowsDeletesThemOnOkAndTakesReportingTime() throws Exception {
		GeoradiusService service = Host.routeService();
		// The client field is private, so it is reached by reflection to disconnect it in the
		// finally block even when an assertion fails.
		Field client = GeoradiusService.class.getDeclaredField("client");
		client.setAccessible(true);
		try {
			assertTrue(Host.await(() -> db.getAllTrack().isEmpty()));
			assertTrue(Files.readString(log.toPath()).contains(ROW.replace("~", "")));
			server.broadcast("REPORTING_TIME_UPDATE|30");
			assertTrue(Host.await(() -> "30".equals(pref.getReportingTime())));
		} finally {
			((Client) client.get(service)).disconnect();
		}
	}

	@Test
	public void privacyOnSendsNoTrackStoredOrLive() throws Exception {
		pref.savePrivacy(true);
		db.saveTrack("TASK|101|5f2b9c1e|28.5|77.1|2026-12-12 10:00:01|0|1|Visit~", "2026-12-12 10:00:01", 0, "TASK");
		Client client = new Client("CONNECT|101|5f2b9c1e~", message -> { }, Host.routeService());
		try {
			// With privacy on, the TASK row is expected to be taken from the store while the one
			// TRACK row stays.
			assertTrue(Host.await(() -> Host.records("TASK").isEmpty()));
			assertEquals(1, Host.records("TRACK").size());
			// Deleting the stored TRACK row first means that a TRACK line in the log after the
			// fixed three-second wait could only have come from live tracking.
			db.deleteEntry("2026-12-12 10:00:00");
			Thread.sleep(3000);
			assertFalse(Files.readString(log.toPath()).contains("TRACK|"));
		} finally {
			client.disconnect();
		}
	}
}
