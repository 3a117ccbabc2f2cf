package com.lorvilor.geolight;

import static org.junit.Assert.assertTrue;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;

import geoserver.GeoServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

	@Test
	public void sendsStoredRowsDeletesThemOnOkAndTakesReportingTime() throws Exception {
		Host.prepare();
		File log = File.createTempFile("records", ".log");
		GeoServer server = new GeoServer(0, 0, new File("stubs/server/drivers.txt"), log);
		server.start();
		AppPreference pref = AppPreference.getInstance(RuntimeEnvironment.getApplication());
		pref.saveUserId("101");
		pref.saveHashKey("5f2b9c1e");
		pref.saveSocketIP("127.0.0.1");
		pref.saveSocketPort(String.valueOf(server.socketPort()));
		pref.saveReportingTime("2");
		DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
		String row = "TRACK|101|5f2b9c1e|28.5|77.1|2026-12-12 10:00:00|12|0|~";
		db.saveTrack(row, "2026-12-12 10:00:00", 0, "TRACK");

		GeoradiusService service = Host.routeService();
		Field client = GeoradiusService.class.getDeclaredField("client");
		client.setAccessible(true);
		try {
			assertTrue(Host.await(() -> db.getAllTrack().isEmpty()));
			assertTrue(Files.readString(log.toPath()).contains(row.replace("~", "")));
			server.broadcast("REPORTING_TIME_UPDATE|30");
			assertTrue(Host.await(() -> "30".equals(pref.getReportingTime())));
		} finally {
			((Client) client.get(service)).disconnect();
			server.stop();
		}
	}
}
