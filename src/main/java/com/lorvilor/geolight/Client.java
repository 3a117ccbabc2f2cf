/*
 * Keeps a TCP connection to the server configured in AppPreference, running a loop once per second
 * on a thread that the constructor starts. Each pass reads any waiting reply, splits it on '~',
 * deletes stored rows acknowledged by OK replies and forwards every piece to the listener, then
 * flushes the service's queued instant messages. Counters drive periodic work: reconnecting when
 * no OK has arrived for reportingTime + 10 passes, starting the service's scans and sending tracks
 * each reportingTime passes. isStart records whether the server has acknowledged the session, and
 * it gates both track sending and reconnection.
 */
package com.lorvilor.geolight;

import android.content.Context;
import android.util.Log;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;
import com.lorvilor.common.Utils;
import com.lorvilor.pojo.Track;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

public class Client implements Runnable {
	private OnMessageReceived mMessageListener = null;
	private boolean mRun = false;
	private PrintWriter out;
	private BufferedReader in;
	/**
	 * Set when the server answers CONNECTED or OK. It is cleared by sendTrack, networkChanged and
	 * forced reconnects, which makes connectSocket resend the connect message.
	 */
	public boolean isStart = false;
	/**
	 * Loop passes since the last track slot; it is compared with SCANNING_INTERVAL and
	 * reportingTime and reset once it reaches reportingTime.
	 */
	private int counter;
	private String[] serverMessage = null;
	/**
	 * Loop passes since the last OK reply; reaching reportingTime + 10 forces a reconnect.
	 */
	private int responseCount = 0;
	private SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private DbHelper dbHelper;
	private Context mContext;
	private String connectMessage;
	private GeoradiusService mService;
	private Socket socket = null;
	private boolean networkChanged = false;
	/**
	 * Number of loop passes, roughly seconds, between track sends; it falls back to 20 when the
	 * stored preference is not a number.
	 */
	private int reportingTime;

	public Client(String connectMessage, OnMessageReceived listener,
			GeoradiusService service) {
		mContext = service.getApplicationContext();
		mService = service;
		mMessageListener = listener;
		this.connectMessage = connectMessage;
		try {
			reportingTime = Integer.parseInt(AppPreference.getInstance(
					mContext).getReportingTime());
		} catch (NumberFormatException e) {
			reportingTime = 20;
			e.printStackTrace();
		}
		// Timestamps in live TRACK messages are formatted in GMT.
		mFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

		new Thread(this).start();
	}

	public boolean isRunning() {
		return mRun;
	}

	/**
	 * Sends a message to the server
	 * 
	 * @param message
	 *            text to send
	 */
	public void sendMessage(String message) {
		System.out.println("Client.sendMessage()::" + message);
		// A message is dropped without notice when no writer exists yet or the stream has reported
		// an error; println adds the line terminator.
		if (out != null && !out.checkError()) {
			out.println(message);
			out.flush();

		}
	}

	@Override
	public void run() {
		mRun = true;
		try {
			connectSocket();

			while (mRun) {
				char[] buffer;
				try {
					buffer = new char[1024];
					if (in != null && in.ready()) {
						// A single read takes up to 1024 chars. trim strips the zero chars left
						// unused at the end of the buffer, and '~' separates several replies
						// arriving in one read.
						in.read(buffer);
						String temp = String.copyValueOf(buffer).trim();
						System.out.println("Response::" + temp);
						serverMessage = temp.split("~");

					}
					if (serverMessage != null && mMessageListener != null) {
						for (String s : serverMessage) {
							if (s.startsWith("OK")) {
								responseCount = 0;
								// An acknowledgment has the form OK|id; for example, OK|42 deletes
								// stored row 42 and removes key 42 from mInstantMap.
								String[] msg = s.trim().split("\\|", 2);
								if (dbHelper == null)
									dbHelper = new DbHelper(mContext);
								dbHelper.deleteEntry(msg[1]);
								mService.mInstantMap.remove(msg[1]);
								isStart = true;

							} else if (s.startsWith("CONNECTED"))
								isStart = true;
							mMessageListener.messageReceived(s);

						}
					}

					Log.d("RESPONSE FROM SERVER", "Rece");
					serverMessage = null;
				

					// All queued messages are written in one pass and the map is then cleared;
					// entries stay queued while the network is down.
					if (!mService.mInstantMap.isEmpty()&&Utils.isNetworkAvail(mService)) {

						Iterator<String> iterator = mService.mInstantMap
								.keySet().iterator();

						while (iterator.hasNext()) {
							String mapKey = iterator.next();
							sendMessage(mService.mInstantMap.get(mapKey));

						}

						mService.mInstantMap.clear();
					}

					if (counter >= reportingTime) {

						counter = 0;
					}
					counter++;
					responseCount++;
					// Example: with reportingTime 20, 30 passes without an OK clear isStart and
					// reconnect, which also resends the connect message.
					if (responseCount >= reportingTime + 10) {
						responseCount = 0;
						isStart = false;
						connectSocket();
					}

					if (networkChanged) {
						networkChanged = false;
						if (!isStart)
							connectSocket();
					}
					// counter restarts each reportingTime cycle, so this fires at most once per
					// cycle.
					if (counter == GeoradiusService.SCANNING_INTERVAL) {
						mService.enableDisableBle(true);
						mService.startWifiScan();
					}

					// Tracks go out only on an acknowledged session. Because sendTrack clears
					// isStart, the next send waits for a fresh OK or CONNECTED reply.
					if (counter == reportingTime) {

						if (isStart)
							
							sendTrack();

						if (counter>= reportingTime) {

							counter = 0;
						}

					}

				} catch (NullPointerException e) {
					// A NullPointerException anywhere in a pass is treated as a broken session:
					// isStart is cleared and the socket reconnected.
					e.printStackTrace();
					isStart = false;
					connectSocket();
				}

				catch (Exception e) {
					Log.e("TCP", "S: Error", e);
				}
				// The one-second sleep paces the loop, so counter and responseCount count roughly
				// seconds.
				Thread.sleep(1000);

			}

		} catch (Exception e) {
			Log.e("TCP", "C: Error", e);
		}

	}

	/**
	 * Stored rows are sent first. Each row not in progress is marked in progress and sent, except
	 * TRACK rows while privacy is on. Rows already in progress are reset to 0 so a later call
	 * retries them. A live TRACK message is built from the service's position only when no rows
	 * are stored.
	 */
	public void sendTrack() {
		isStart = false;
		if (dbHelper == null)
			dbHelper = new DbHelper(mContext);
		Log.e("send track", "send track");
		if (Utils.isNetworkAvail(mContext)) {
			ArrayList<Track> al = dbHelper.getAllTrack();
			System.out.println("track size::::-->" + al.size());
			if (al.size() > 0) {
				for (Track t : al) {
					if (t.isInProgress() == 0) {
						if (!t.getType().equals("TRACK")
								|| !AppPreference.getInstance(mContext)
										.isPrivacyEnabled()) {
							dbHelper.setTrackStatus(t.get_id(), 1,
									"track_table");
							sendMessage(t.getData());
						}
					} else
						dbHelper.setTrackStatus(t.get_id(), 0, "track_table");

				}

			} else if (!AppPreference.getInstance(mContext).isPrivacyEnabled()) {
				int inProgress = 0;
				if (mService.isTripStarted())
					inProgress = 1;

				String dateTime = mFormat.format(System.currentTimeMillis());
				int currentSpeed = 0;
				// Speeds below NORMAL_SPEED are reported as 0.
				currentSpeed = mService.getSpeed() >= GeoradiusService.NORMAL_SPEED ? mService
						.getSpeed() : currentSpeed;

				// Fields are joined with '|' and the message ends with '~', as in
				// TRACK|user|key|lat|lon|time|speed|inProgress|name~.
				String data = "TRACK" + "|"
						+ AppPreference.getInstance(mService).getUserId() + "|"
						+ AppPreference.getInstance(mService).getHashKey()
						+ "|" + mService.getLatitude() + "|"
						+ mService.getLongitude() + "|" + dateTime + "|"
						+ currentSpeed + "|" + inProgress + "|"
						+ mService.getCheckinName() + "~";
				sendMessage(data);
			}
		}

	}

	private void connectSocket() {
		String serverIp = AppPreference.getInstance(mContext).getSocketIP();
		int serverPort = Integer.valueOf(AppPreference.getInstance(mContext)
				.getSocketPort());
		Log.d("Driver app", "ippp::" + serverIp + ":::port:::" + serverPort);
		Log.e("TCP Client", "C: Connecting...");
		try {
			// A new socket is opened when there is none, it is not connected, or the session is
			// unacknowledged; any old socket is closed first.
			if ((socket == null || !socket.isConnected()) || !isStart) {
				if (socket != null)
					socket.close();
				InetAddress serverAddr = InetAddress.getByName(serverIp);
				socket = new Socket(serverAddr, serverPort);
				socket.setKeepAlive(true);
				socket.setReuseAddress(true);
				Log.d("TCP Server IP", serverIp);
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
				in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				Log.d("TCP Client", "C: Sent.");
			}
			// While the session is unacknowledged, every call sends the connect message on the
			// current writer.
			if (!isStart) {
				sendMessage(connectMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public interface OnMessageReceived {
		/**
		 * Called for each message received from the server
		 * 
		 * @param message
		 *            text received from the server
		 */
		public void messageReceived(String message);
	}

	/**
	 * Marks the network as changed; the loop then reconnects on its next pass if isStart is still
	 * false.
	 */
	public void networkChanged() {
		networkChanged = true;
		isStart = false;
	}

	public void setReportingTime(int reportingTime) {
		this.reportingTime = reportingTime;
	}

	/**
	 * Stops the loop after its current pass and closes the connection; socket is left null.
	 */
	public void disconnect() {
		mRun = false;
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;

	}

}
