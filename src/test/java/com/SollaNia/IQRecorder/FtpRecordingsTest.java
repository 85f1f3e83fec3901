package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.NavigableSet;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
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
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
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
		DataDelegator delegator = new DataDelegator(true, false, false);
		delegator.setup("127.0.0.1", port, "iqlib", null, USER, PASSWORD, null, null, null, null);
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		CameraInfo cam = new CameraInfo(RecordingTree.CAMERA, delegator);
		NavigableSet<RecordingDate> dates = delegator.getRecordingDates(cam);
		assertEquals("[12/8/2026, 12/9/2026]", dates.toString());
		RecordingDate date2 = dates.last();
		delegator.getRecHoursDetails(cam, date2);
		assertEquals("[8, 13]", date2.getRecHours().keySet().toString());
		assertEquals(1, date2.getSimpleHourInfo(13).getEventCount());
		assertEquals(1, date2.getSimpleHourInfo(13).getPeriodicCount());

		MinuteFileInfo minFile = delegator.getHourInfo(RecordingTree.CAMERA, RecordingTree.DATE2, date2.getSimpleHourInfo(13)).getMinuteFile(1);
		delegator.retrieveFrameInfoList(RecordingTree.CAMERA, minFile);
		FrameDataPacket packet = delegator.getFrameBytes(RecordingTree.CAMERA, minFile, 2);
		int size = minFile.getFrameInfo(2).getFrameSize();
		assertEquals(size + 8, packet.getFrameBytes().length);
		assertArrayEquals(RecordingTree.frameOf(new File(iqlib, "cam1/261209/13/p11001159.iqr"), 2),
				Arrays.copyOfRange(packet.getFrameBytes(), 4, 4 + size));
		assertEquals("localhost:8080", delegator.getIpForCam(RecordingTree.CAMERA));
		delegator.stop();
	}

	@Test
	public void aWrongPasswordFailsTheSetup() throws Exception {
		try {
			new DataDelegator(true, false, false).setup("127.0.0.1", port, "iqlib", null, USER, "wrong", null, null, null, null);
			fail("setup connected with a wrong password");
		} catch (DataBrokerSetupException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed connecting to the FTP server"));
		}
	}

	@Test
	public void setupConnectsThroughTheAlternativeHost() throws Exception {
		DataDelegator delegator = new DataDelegator(true, false, false);
		delegator.setup("127.0.0.1", freePort(), "iqlib", "127.0.0.1:" + port, USER, PASSWORD, null, null, null, null);
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		delegator.stop();
	}

	@Test
	public void startInFtpModeShowsTheNewestFrame() throws Exception {
		startWithSetters("127.0.0.1", port, "iqlib", USER, PASSWORD, RecordingTree.CAMERA);
		waitForPosition(PlayerTest.NEWEST);
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
