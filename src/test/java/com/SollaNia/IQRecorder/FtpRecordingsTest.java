package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Recordings on an FTP server: Apache FtpServer on 127.0.0.1, its user's home
 * holding iqlib and the test tree.
 */
public class FtpRecordingsTest extends PlayerFixture {
	private static final String USER = "iq";
	private static final String PASSWORD = "secret";
	private FtpServer server;
	private int port;
	private File iqlib;
	/**
	 * Long enough for the restart in the playback test to happen while the held download is still
	 * open.
	 */
	private static final long SLOW_DOWNLOAD_MS = 2000;
	/** set: the next download waits, counting it down first */
	private volatile CountDownLatch slowDownload;

	@Before
	public void startServer() throws Exception {
		File home = folder.newFolder("ftphome");
		iqlib = new File(home, "iqlib");
		RecordingTree.write(iqlib);

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		port = freePort();
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// Passive data connections are offered on the loopback address as well.
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("slow", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// The latch is read once into a local and then cleared, so only the next download
				// after it is set is slowed.
				CountDownLatch started = slowDownload;
				if (started != null) {
					slowDownload = null;
					// Counted down before the sleep, so the test knows a download has begun while
					// it is still held.
					started.countDown();
					try {
						Thread.sleep(SLOW_DOWNLOAD_MS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that the sleep cleared.
						Thread.currentThread().interrupt();
					}
				}
				return super.onDownloadStart(session, request);
			}
		});
		serverFactory.setFtplets(ftplets);
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// The user manager keeps users in this properties file; save() below adds the test user to
		// it.
		users.setFile(folder.newFile("users.properties"));
		serverFactory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getPath());
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void readsCamerasDatesHoursFramesAndIpFromTheServer() throws Exception {
		// Unlike the local-folder tests, the setup names the host, port, root dir and login.
		DataDelegator delegator = new DataDelegator(true, false, false);
		delegator.setup("127.0.0.1", port, "iqlib", null, USER, PASSWORD, null, null, null, null);
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		CameraInfo cam = new CameraInfo(RecordingTree.CAMERA, delegator);
		NavigableSet<RecordingDate> dates = delegator.getRecordingDates(cam);
		assertEquals("[12/8/2026, 12/9/2026]", dates.toString());
		RecordingDate date2 = dates.last();
		delegator.getRecHoursDetails(cam, date2);
		// The second date has recorded hours 8 and 13, each counted over FTP.
		assertEquals("[8, 13]", date2.getRecHours().keySet().toString());
		assertEquals(1, date2.getSimpleHourInfo(13).getEventCount());
		assertEquals(1, date2.getSimpleHourInfo(13).getPeriodicCount());

		// Minute file 1 of hour 13 is the periodic file whose frame is read straight from disk
		// below.
		MinuteFileInfo minFile = delegator.getHourInfo(RecordingTree.CAMERA, RecordingTree.DATE2, date2.getSimpleHourInfo(13)).getMinuteFile(1);
		delegator.retrieveFrameInfoList(RecordingTree.CAMERA, minFile);
		FrameDataPacket packet = delegator.getFrameBytes(RecordingTree.CAMERA, minFile, 2);
		int size = minFile.getFrameInfo(2).getFrameSize();
		// The packet is 8 bytes longer than the frame, and the frame bytes start at offset 4.
		assertEquals(size + 8, packet.getFrameBytes().length);
		assertArrayEquals(RecordingTree.frameOf(new File(iqlib, "cam1/261209/13/p11001159.iqr"), 2),
				Arrays.copyOfRange(packet.getFrameBytes(), 4, 4 + size));
		// The camera's address comes from its address file on the server.
		assertEquals("localhost:8080", delegator.getIpForCam(RecordingTree.CAMERA));
		delegator.stop();
	}

	@Test
	public void aWrongPasswordOrRootDirFailsTheSetup() throws Exception {
		try {
			// A wrong password and a missing root dir both fail the setup with the same message
			// start.
			new DataDelegator(true, false, false).setup("127.0.0.1", port, "iqlib", null, USER, "wrong", null, null, null, null);
			fail("setup connected with a wrong password");
		} catch (DataBrokerSetupException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed connecting to the FTP server"));
		}
		try {
			new DataDelegator(true, false, false).setup("127.0.0.1", port, "nolib", null, USER, PASSWORD, null, null, null, null);
			fail("setup succeeded without the root dir");
		} catch (DataBrokerSetupException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed connecting to the FTP server"));
		}
	}

	@Test(timeout = TIME_LIMIT_MS)
	public void aRootDirNamedInCapitalsIsFound() throws Exception {
		// A second tree under a capitalised name next to iqlib, which is the name the setup asks
		// for.
		RecordingTree.write(new File(iqlib.getParentFile(), "IQLib"));
		DataDelegator delegator = new DataDelegator(true, false, false);
		delegator.setup("127.0.0.1", port, "IQLib", null, USER, PASSWORD, null, null, null, null);
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		delegator.stop();
	}

	@Test(timeout = TIME_LIMIT_MS)
	public void playbackRestartedDuringADownloadGivesOnlyTheNewFrames() throws Exception {
		DataDelegator delegator = new DataDelegator(true, false, false);
		delegator.setup("127.0.0.1", port, "iqlib", null, USER, PASSWORD, null, null, null, null);
		CameraInfo cam = new CameraInfo(RecordingTree.CAMERA, delegator);
		NavigableSet<RecordingDate> dates = delegator.getRecordingDates(cam);
		// Playback from 9:00 of the first date; its first packet is from the first periodic file.
		delegator.startGetFrameData(false, cam, at(dates.first(), 9, 0, 0));
		assertEquals("p00000059.iqr", delegator.takePacket().getMinFileInfo().getFileName());
		CountDownLatch started = new CountDownLatch(1);
		slowDownload = started;
		delegator.takePacket(); // room in the bucket: the playback goes on to a slow download
		// Waits until the server holds a download, then stops and restarts while it is still open.
		assertTrue(started.await(TIME_LIMIT_MS, TimeUnit.MILLISECONDS));
		delegator.stopGetFrameData();
		delegator.startGetFrameData(false, cam, at(dates.last(), 13, 10, 0));
		// The first packet after the restart comes from the new start, 13:10 of the last date, and
		// not from the held download.
		assertEquals("e10001030.iqr, 261209, 13", delegator.takePacket().getMinFileInfo().toString());
		delegator.stopGetFrameData();
		delegator.stop();
	}

	@Test
	public void setupConnectsThroughTheAlternativeHost() throws Exception {
		DataDelegator delegator = new DataDelegator(true, false, false);
		// The primary port has no server on it; the alternative host and port string reaches the
		// real one.
		delegator.setup("127.0.0.1", freePort(), "iqlib", "127.0.0.1:" + port, USER, PASSWORD, null, null, null, null);
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		delegator.stop();
	}

	@Test
	public void startInFtpModeShowsTheNewestFrame() throws Exception {
		startWithSetters("127.0.0.1", port, "iqlib", USER, PASSWORD, RecordingTree.CAMERA);
		// Started through its setters, the player shows the same newest frame as in local mode.
		waitForPosition(PlayerTest.NEWEST);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released again so the server can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
