/*
 * Runs the player's on-camera mode against a local CameraServer that serves the tree RecordingTree
 * writes into a temporary folder. Each test gets its own server, started before it and stopped
 * after it, and the port the server reports is stored in camAddress. One test drives DataDelegator
 * over HTTP directly, checking dates, hour counts and frame bytes. Another fills OnCamSetup and
 * asks it for the camera's name. The last loads PlaybackApplet in an AppletBrowser at the camera's
 * address and follows the live view through the thread count that liveViewLoops takes.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.Image;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import browser.AppletBrowser;
import camera.CameraServer;

/**
 * On-camera storage over HTTP, with the camera stand-in serving the test tree,
 * and the applet in the browser stand-in.
 */
public class OnCameraTest extends PlayerFixture {
	/**
	 * Holds root/cam1 as returned by RecordingTree.write, so paths such as
	 * "261208/10/e20002030.iqr" resolve under the camera's own directory.
	 */
	private File camDir;
	private CameraServer camera;
	private String camAddress;

	@Before
	public void startCamera() throws Exception {
		camDir = RecordingTree.write(folder.newFolder("recordings"));
		camera = new CameraServer(RecordingTree.CAMERA, camDir);
		camera.start(0);
		// Built from the port getPort reports after start(0), so no test fixes a port number.
		camAddress = "127.0.0.1:" + camera.getPort();
	}

	@After
	public void stopCamera() {
		camera.stop();
	}

	@Test
	public void readsDatesHoursAndFramesFromTheCamera() throws Exception {
		DataDelegator delegator = new DataDelegator(true, true, false);
		delegator.setup(null, 0, null, null, null, null, RecordingTree.CAMERA, camAddress, "root", "pass");
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		CameraInfo cam = new CameraInfo(RecordingTree.CAMERA, delegator);
		NavigableSet<RecordingDate> dates = delegator.getRecordingDates(cam);
		// Both date directories of the tree, 261208 and 261209, are listed in ascending order.
		assertEquals("[12/8/2026, 12/9/2026]", dates.toString());
		RecordingDate date1 = dates.first();
		// This call fills date1 in place; getRecHours and getSimpleHourInfo below read what it
		// loaded.
		delegator.getRecHoursDetails(cam, date1);
		assertEquals("[9, 10]", date1.getRecHours().keySet().toString());
		// In RecordingTree.FILES, hour 9 of 261208 holds e15001510 plus the two p files p00000059
		// and p30003059, while hour 10 holds two e files.
		assertEquals(1, date1.getSimpleHourInfo(9).getEventCount());
		assertEquals(2, date1.getSimpleHourInfo(9).getPeriodicCount());
		assertEquals(2, date1.getSimpleHourInfo(10).getEventCount());

		// Minute file 1 of hour 10 is e20002030.iqr, the file the bytes are compared against, and
		// frame 1 is the middle of its three frames.
		MinuteFileInfo minFile = delegator.getHourInfo(RecordingTree.CAMERA, RecordingTree.DATE1, date1.getSimpleHourInfo(10)).getMinuteFile(1);
		FrameDataPacket packet = delegator.getFrameBytes(RecordingTree.CAMERA, minFile, 1);
		int size = minFile.getFrameInfo(1).getFrameSize();
		// The packet's first 4 bytes are skipped; the next size bytes must equal the JPEG that
		// frameOf cuts out after the frame's 4-byte size word.
		assertArrayEquals(RecordingTree.frameOf(new File(camDir, "261208/10/e20002030.iqr"), 1),
				Arrays.copyOfRange(packet.getFrameBytes(), 4, 4 + size));

		// the camera cuts the file short after it was listed: its last frame does not come
		RandomAccessFile file = new RandomAccessFile(new File(camDir, "261208/10/e20002030.iqr"), "rw");
		// RecordingTree writes frame offsets counted from the end of the 10-byte signature, so 10
		// + offset is where frame 2's size word starts. The 8 bytes kept are that word and 4 JPEG
		// bytes, and the rest of the frame, the index and the trailer are cut.
		file.setLength(10 + minFile.getFrameInfo(2).getFrameOffset() + 8);
		file.close();
		// The request uses minFile as it was listed before the cut.
		assertNull(delegator.getFrameBytes(RecordingTree.CAMERA, minFile, 2).getFrameBytes());
	}

	@Test
	public void setupAsksTheCameraItsName() throws Exception {
		final OnCamSetup dlg = onEdt(new Callable<OnCamSetup>() {
			public OnCamSetup call() throws Exception {
				OnCamSetup setup = new OnCamSetup();
				((AbstractButton) field(setup, "radioBtnOnCam")).doClick();
				((JTextField) field(setup, "txtCameraIP")).setText("127.0.0.1");
				((JTextField) field(setup, "txtHttpPort")).setText("" + camera.getPort());
				return setup;
			}
		});
		// Called on the test thread once the fields point at the local server; it must return the
		// name CameraServer was started with.
		assertEquals(RecordingTree.CAMERA, dlg.getCameraName());
	}

	@Test
	public void appletInTheCameraPageShowsTheNewestFrameAndLiveView() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("camname", RecordingTree.CAMERA);
		params.put("HTTP", "true");
		usePlayer(onEdt(new Callable<PlaybackApplet>() {
			public PlaybackApplet call() throws Exception {
				PlaybackApplet page = new PlaybackApplet();
				// The page gets the camera's URL plus the two parameters above.
				new AppletBrowser(page, new URL("http://" + camAddress + "/"), params).open();
				return page;
			}
		}));
		waitForPosition(PlayerTest.NEWEST);

		final ImagePanel live = (ImagePanel) field(panel, "liveImagePanel");
		final Image first = waitFor("a live frame", new Callable<Image>() {
			public Image call() throws Exception {
				return (Image) field(live, "currentImage");
			}
		});
		// Images are compared by identity: a new Image object in currentImage counts as the next
		// live frame.
		waitFor("the next live frame", new Condition() {
			public boolean met() throws Exception {
				return field(live, "currentImage") != first;
			}
		});

		click("btnPlayLive");
		// The live view was on, so this click turns it off. The flag drops at once, but the
		// fetching thread ends later, hence the wait for zero loops.
		assertFalse((Boolean) field(panel, "isPlayingLive"));
		waitFor("live view to stop", new Condition() {
			public boolean met() throws Exception {
				return liveViewLoops() == 0;
			}
		});

		// started, stopped and at once started again: one live view goes on
		final Image stopped = (Image) field(live, "currentImage");
		// From off, three clicks give on, off, on, and each click finishes on the event thread
		// before the next one starts.
		click("btnPlayLive");
		click("btnPlayLive");
		click("btnPlayLive");
		waitFor("a live frame", new Condition() {
			public boolean met() throws Exception {
				return field(live, "currentImage") != stopped;
			}
		});
		// Waits until exactly one fetching thread is counted.
		waitFor("one live view", new Condition() {
			public boolean met() throws Exception {
				return liveViewLoops() == 1;
			}
		});
	}

	/** @return the number of threads fetching live frames, as they run at the lowest priority */
	private static int liveViewLoops() {
		int loops = 0;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A thread counts when it runs at MIN_PRIORITY with any stack frame from a nested
				// class of PlaybackPanel, whose names start with the outer name plus "$". The
				// break counts each thread only once.
				if (thread.getKey().getPriority() == Thread.MIN_PRIORITY && frame.getClassName().startsWith(PlaybackPanel.class.getName() + "$")) {
					loops++;
					break;
				}
			}
		}
		return loops;
	}
}
