/*
 * Starts the player through startThroughMain on a local folder that RecordingTree fills before
 * each test, then drives its buttons and dialogs and checks the frame position text or the message
 * boxes that follow. The expected positions come from RecordingTree's layout. The dates are
 * 12/8/2026 and 12/9/2026, with minute files in hours 9 and 10 of the first and hours 8 and 13 of
 * the second, and each file holds three frames 200 ms apart. Most tests first wait for NEWEST so
 * that loading has finished before they act.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Document;

import org.junit.Before;
import org.junit.Test;

/**
 * The main window's jobs, with the IQmedia Player started through its main on
 * a Local PC folder.
 */
public class PlayerTest extends PlayerFixture {
	/**
	 * This is the last frame of the last file: 12/9/2026, hour 13, p11001159.iqr at minute 11. Its
	 * three frames sit at 0, 200 and 400 ms, so the position ends in 0.400.
	 */
	static final String NEWEST = "12/9/2026, 13:11:0.400";
	private File root;

	@Before
	public void writeRecordings() throws Exception {
		root = folder.newFolder("recordings");
		// root holds cam1 and is what startThroughMain types in as the recording root.
		RecordingTree.write(root);
	}

	@Test
	public void startShowsTheNewestFrame() throws Exception {
		startThroughMain(root, "CAM1");
		waitForPosition(NEWEST);
	}

	@Test
	public void startWithACameraWithoutRecordingsSaysSo() throws Exception {
		startThroughMain(root, "nocam");
		// Under root there is only cam1, so no directory named nocam exists.
		assertTrue(closeMessage().startsWith("Did not find recordings for camera nocam."));
		// Closes the first player before the second start; the teardown runs this again
		// afterwards.
		closeWindows();

		// a camera still writing its first minute file
		RecordingTree.writeMinuteFile(new File(root, "cam0/" + RecordingTree.DATE2 + "/13/p00000059.iqr.tmp"), 0);
		// cam0 holds nothing but a minute file ending in .tmp, and the expected message differs
		// from the one for a missing camera.
		startThroughMain(root, "cam0");
		assertEquals("No recordings found for cam0", closeMessage());
	}

	@Test
	public void choosingADateFillsTheHourList() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		final JComboBox comboDate = (JComboBox) field(panel, "comboDate");
		final JComboBox comboHour = (JComboBox) field(panel, "comboHour");
		onEdt(new Callable<Object>() {
			public Object call() {
				// Index 0 is 12/8/2026, the first of the two dates.
				comboDate.setSelectedIndex(0);
				return null;
			}
		});
		waitFor("the hours of 12/8/2026", new Condition() {
			public boolean met() throws Exception {
				return onEdt(new Callable<Boolean>() {
					public Boolean call() {
						// Read on the event thread inside the poll; hours 9 and 10 arrive as
						// Integer items.
						return comboHour.getItemCount() == 2 && comboHour.getItemAt(0).equals(9) && comboHour.getItemAt(1).equals(10);
					}
				});
			}
		});
	}

	@Test
	public void findShowsTheFirstFrameAtOrAfterTheTime() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		find(0, 9, 10, 0);
		// Hour 9 of 12/8 has files starting at minutes 0, 15 and 30, so 9:10:00 lands on the first
		// frame at 9:15.
		waitForPosition("12/8/2026, 9:15:0.0");
		// an hour without recordings leads to the next recorded hour
		find(1, 9, 0, 0);
		// 12/9 has only hours 8 and 13, so 9:00 leads to 13:10, the first frame of e10001030.iqr.
		waitForPosition("12/9/2026, 13:10:0.0");
		find(1, 13, 59, 59);
		// 13:59:59 is past the last frame at 13:11:0.400, so a message box appears instead of a
		// frame.
		assertEquals("Did not find any recording at or after the specified time.", closeMessage());
	}

	@Test
	public void nextAndPreviousFrameStepOneFrameAcrossMinuteFiles() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		click("btnPrevFrame");
		waitForPosition("12/9/2026, 13:11:0.200");
		click("btnPrevFrame");
		waitForPosition("12/9/2026, 13:11:0.0");
		click("btnPrevFrame");
		// From the first frame of minute 11, a step back goes to the last frame, 0.400, of the
		// minute 10 file.
		waitForPosition("12/9/2026, 13:10:0.400");
		click("btnNextFrame");
		waitForPosition("12/9/2026, 13:11:0.0");
		// across hours and dates
		find(1, 8, 45, 0);
		waitForPosition("12/9/2026, 8:45:0.0");
		click("btnPrevFrame");
		// The file before minute 45 in hour 8 is the minute 0 file, whose last frame is 8:0:0.400.
		waitForPosition("12/9/2026, 8:0:0.400");
		find(0, 10, 20, 1);
		waitForPosition("12/8/2026, 10:20:0.400");
		click("btnNextFrame");
		// Stepping forward from the last frame of 12/8 crosses to the first frame of 12/9.
		waitForPosition("12/9/2026, 8:0:0.0");
		click("btnPrevFrame");
		waitForPosition("12/8/2026, 10:20:0.400");
	}

	@Test
	public void playForwardAndBackwardMoveTheFramePauseStopsIt() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		click("btnPlayback");
		waitFor("playing backward into 12/8/2026", new Condition() {
			public boolean met() throws Exception {
				// Playing backward from NEWEST has to pass every 12/9 frame before the date
				// changes.
				return position().startsWith("12/8/2026");
			}
		});
		click("btnPause");
		// a frame published before the pause may still show; then the frame stays
		waitFor("the frame to stay", new Condition() {
			public boolean met() throws Exception {
				String before = position();
				// If three frame intervals, 600 ms, pass without a change, playback has stopped.
				Thread.sleep(3 * RecordingTree.DELTA_MS);
				return before.equals(position());
			}
		});

		find(1, 13, 10, 0);
		waitForPosition("12/9/2026, 13:10:0.0");
		click("btnPlay");
		// Playing forward from 13:10 runs off the end and stops at NEWEST; the message spells the
		// camera name in lower case.
		assertEquals("Reached end of all recordings for cam1", closeMessage());
		assertEquals(NEWEST, position());
	}

	@Test
	public void aDamagedMinuteFileIsReportedAtStartPlayStepAndFind() throws Exception {
		// the newest minute file holds its signature only
		Files.write(new File(root, "cam1/261209/13/e12001259.iqr").toPath(), "IQRECV1.0\0".getBytes("US-ASCII"));
		String failed = "Failed to read the recordings of cam1.";
		startThroughMain(root, RecordingTree.CAMERA);
		assertEquals(failed, closeMessage());
		// The loading label must be hidden again after the failure.
		assertFalse(((JLabel) field(panel, "lblLoading")).isVisible());

		find(1, 13, 10, 0);
		// The earlier files still read, so Find at 13:10 works.
		waitForPosition("12/9/2026, 13:10:0.0");
		click("btnPlay");
		assertEquals(failed, closeMessage());
		// Play stops at the last good frame.
		assertEquals(NEWEST, position());
		click("btnNextFrame");
		assertEquals(failed, closeMessage());
		find(1, 13, 12, 0);
		// 13:12 falls inside the damaged file.
		assertEquals(failed, closeMessage());
	}

	@Test
	public void nextAndPreviousEventJumpToEventMinuteFiles() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		click("btnPlaybackEvents");
		// Going backward by event from NEWEST skips the p file of minute 11 and lands on the last
		// frame of e10001030.iqr.
		waitForPosition("12/9/2026, 13:10:0.400");
		find(0, 9, 0, 0);
		waitForPosition("12/8/2026, 9:0:0.0");
		click("btnPlayEvents");
		// Going forward by event from 9:00 skips p00000059 and reaches e15001510.iqr at its last
		// frame, 0.400.
		waitForPosition("12/8/2026, 9:15:0.400");
		click("btnPlayEvents");
		// The next event file after that is e05000520.iqr in hour 10.
		waitForPosition("12/8/2026, 10:5:0.400");
		click("btnPlaybackEvents");
		waitForPosition("12/8/2026, 9:15:0.400");
		click("btnPause");
	}

	@Test
	public void imageZoomsInFullViewRestoresItAndFullSizeHidesTheChart() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		final ImagePanel image = (ImagePanel) field(panel, "imagePanel");
		onEdt(new Callable<Object>() {
			public Object call() {
				// A single left click at (100, 100) on the image panel, dispatched on the event
				// thread.
				image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
				return null;
			}
		});
		assertTrue((Double) field(image, "currentZoom") > 1.0);
		click("btnFullview");
		// Full view sets the zoom back to exactly 1.0; the delta of 0 allows no difference.
		assertEquals(1.0, (Double) field(image, "currentZoom"), 0.0);

		JPanel histogram = (JPanel) field(panel, "histogramPanel");
		click("btnMaxSize");
		// Full size hides the histogram panel, and Back shows it again.
		assertFalse(histogram.isVisible());
		click("btnBack");
		assertTrue(histogram.isVisible());
	}

	@Test
	public void saveWritesTheFrameAsJpeg() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		final File saved = new File(folder.getRoot(), "frame.jpg");
		// Save opens a file chooser, so the click goes through clickLater and the chooser is
		// searched for among the showing windows.
		clickLater(panel, "btnSave");
		final JFileChooser chooser = waitFor("the file chooser", new Callable<JFileChooser>() {
			public JFileChooser call() {
				JFileChooser found = null;
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w.isShowing() && found == null) found = findIn(w, JFileChooser.class);
				}
				return found;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
				return null;
			}
		});
		// The frame may be written after the chooser closes, so the test waits for a non-empty
		// file.
		waitFor("the saved frame", new Condition() {
			public boolean met() {
				return saved.length() > 0;
			}
		});
		BufferedImage img = ImageIO.read(saved);
		assertEquals(RecordingTree.WIDTH, img.getWidth());
		// The saved JPEG keeps RecordingTree's frame size of 160 by 120.
		assertEquals(RecordingTree.HEIGHT, img.getHeight());
	}

	@Test
	public void helpOpensItsPage() throws Exception {
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(NEWEST);
		click("btnHelp");
		final HelpWindow help = waitForWindow(HelpWindow.class);
		assertEquals("IQmedia Player", help.getTitle());
		waitFor("the help page", new Condition() {
			public boolean met() throws Exception {
				return onEdt(new Callable<String>() {
					public String call() throws Exception {
						// The page loads after the window opens, so its text is polled and read on
						// the event thread.
						Document page = ((JEditorPane) field(help, "editorPane")).getDocument();
						return page.getText(0, page.getLength());
					}
				}).contains("Play forward");
			}
		});
	}

	@Test
	public void setupKeepsTheDialogOpenWithoutACameraName() throws Exception {
		final OnCamSetup dlg = onEdt(new Callable<OnCamSetup>() {
			public OnCamSetup call() {
				return new OnCamSetup();
			}
		});
		// Shown through invokeLater so the test thread goes on even if setVisible blocks.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				dlg.setVisible(true);
			}
		});
		waitForWindow(OnCamSetup.class);
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JTextField) field(dlg, "txtFileSystemRecRoot")).setText(root.getPath());
				return null;
			}
		});
		// Submit with only the recording root filled and the camera name left empty; the dialog
		// must stay showing and return no OK result.
		click(dlg, "btnSubmit");
		assertTrue(dlg.isShowing());
		assertNotEquals(DialogResult.OK, dlg.getDlgResult());
	}
}
