/*
 * Drives the running player's chart and AVI export through its Swing components. Setup writes the
 * shared recording tree for cam1 plus a copy renamed cam2, adds one event file to cam2 and gives
 * cam2 its own address file. It then starts the player and waits for the newest frame. Chart
 * checks read the dataset on the event dispatch thread, find bar positions from the chart's
 * rendered entities and send mouse events to those points; popup menus need a real right-click
 * through Robot. Export checks fill the dialog, then walk the chunks of the written RIFF file.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.Before;
import org.junit.Test;

/**
 * The recordings chart and the AVI export, with the IQmedia Player started
 * through its main on a Local PC folder.
 */
public class ChartExportTest extends PlayerFixture {
	private File root;
	private ChartPanel chartPanel;

	@Before
	public void start() throws Exception {
		root = folder.newFolder("recordings");
		RecordingTree.write(root);
		// a second camera, its counts apart from cam1's only before its last hour
		RecordingTree.write(folder.newFolder("other")).renameTo(new File(root, "cam2"));
		// This extra event file in hour 8 of the second date is what makes cam2's hour 8 show two
		// events instead of one.
		RecordingTree.writeMinuteFile(new File(root, "cam2/" + RecordingTree.DATE2 + "/08/e50005010.iqr"), 20);
		Files.write(new File(root, "cam2/ipaddress").toPath(), "localhost:8082\n".getBytes());
		cameraIp = "127.0.0.1";
		startThroughMain(root, RecordingTree.CAMERA);
		waitForPosition(PlayerTest.NEWEST);
		// Looked up by field name; the chart helpers below all read the chart through it.
		chartPanel = (ChartPanel) field(panel, "chartPanel");
	}

	@Test
	public void chartShowsCountsTooltipsAndJumpsOnClicksAndZoom() throws Exception {
		TimeSeriesCollection data = dataset();
		// There is one value per hour 0-23 of the newest date: hours 8 and 13 each hold one
		// recording in both series.
		assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", values(data.getSeries(0)));
		assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", values(data.getSeries(1)));
		ValueMarker marker = (ValueMarker) field(field(panel, "histogramMgr"), "currentFrameMarker");
		// The marker labels the frame shown at start, 13:11 on the newest date.
		assertEquals("13:11:0", marker.getLabel());

		Point eventBar = bar(0, 13);
		mouse(MouseEvent.MOUSE_MOVED, eventBar, MouseEvent.NOBUTTON);
		// A move over the hour-13 bar of series 0 gives the time of its event as the tooltip.
		assertEquals("13:10:10", entityAt(eventBar).getToolTipText());

		// Series 0 leads to events and series 1 to periodic recordings: the hour-8 event bar jumps
		// to 8:45, and the hour-13 periodic bar jumps to 13:11.
		mouse(MouseEvent.MOUSE_CLICKED, bar(0, 8), MouseEvent.BUTTON1);
		waitForPosition("12/9/2026, 8:45:0.0");
		mouse(MouseEvent.MOUSE_CLICKED, bar(1, 13), MouseEvent.BUTTON1);
		waitForPosition("12/9/2026, 13:11:0.0");

		// zoom in around 13:00: hours 12 to 14 as quarter hours
		rightClickAndChoose(bar(0, 13), "zoomInMenu");
		data = dataset();
		// There are twelve quarter bars for hours 12-14, so index 4 is quarter 1 of hour 13
		// (13:00-13:14), which holds both the 13:10 event and the 13:11 periodic recording.
		assertEquals("[0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0]", values(data.getSeries(0)));
		assertEquals("[0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0]", values(data.getSeries(1)));
		assertEquals(13, ((QuarterOfHour) data.getSeries(0).getTimePeriod(4)).getHourValue());
		eventBar = bar(0, 4);
		mouse(MouseEvent.MOUSE_MOVED, eventBar, MouseEvent.NOBUTTON);
		assertEquals("13:10:10", entityAt(eventBar).getToolTipText());
		mouse(MouseEvent.MOUSE_CLICKED, eventBar, MouseEvent.BUTTON1);
		// A click on a quarter bar jumps to the event inside it, the same 13:10 as in the hourly
		// view.
		waitForPosition("12/9/2026, 13:10:0.0");

		rightClickAndChoose(bar(0, 4), "zoomOutMenu");
		// Zooming out brings back one bar per hour.
		assertEquals(24, dataset().getSeries(0).getItemCount());
	}

	@Test
	public void chartFollowsTheCameraPickedInTheCameraList() throws Exception {
		// The camera list is changed on the event dispatch thread only.
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JComboBox) field(panel, "comboCamera")).setSelectedItem("cam2");
				return null;
			}
		});
		// initDone is polled until the panel has loaded the picked camera.
		waitFor("cam2 to be shown", new Condition() {
			public boolean met() throws Exception {
				return (Boolean) field(panel, "initDone");
			}
		});
		assertEquals("cam2, 12/9/2026", onEdt(new Callable<String>() {
			public String call() {
				return chartPanel.getChart().getTitle().getText();
			}
		}));
		// cam2's extra event file raises hour 8 to two events; hour 13 is the same as in cam1.
		assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", values(dataset().getSeries("Event")));
		// the same time on the new chart: the marker stands on it
		assertTrue(onEdt(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Collection<?> markers = chartPanel.getChart().getXYPlot().getDomainMarkers(Layer.FOREGROUND);
				return markers != null && markers.contains(field(field(panel, "histogramMgr"), "currentFrameMarker"));
			}
		}));
		// the camera's own address, not the start camera's
		assertEquals("localhost:8082", ((CameraInfo) field(panel, "selectedCam")).getDnsNameOrIp());
	}

	/** Right-click with the real mouse, as the popup trigger comes on the press here, and choose a menu item. */
	private void rightClickAndChoose(Point p, String menuItem) throws Exception {
		// bar() points are in chart panel coordinates, so the panel's screen origin is added for
		// Robot.
		Point screen = chartPanel.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(screen.x + p.x, screen.y + p.y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		// Waiting until the item shows keeps the click from coming before the popup is open.
		final JMenuItem item = (JMenuItem) field(field(panel, "histogramMgr"), menuItem);
		waitFor("the menu item " + menuItem, new Condition() {
			public boolean met() {
				return item.isShowing();
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				item.doClick();
				return null;
			}
		});
	}

	@Test(timeout = TIME_LIMIT_MS)
	public void minuteFilesInRangeAreOfOneTypeAcrossDatesAndHoursInOrder() throws Exception {
		// A second CameraInfo on the player's own delegator, so ranges are read from the same tree
		// the player uses.
		DataDelegator delegator = (DataDelegator) field(panel, "dataDelegator");
		CameraInfo cam = new CameraInfo(RecordingTree.CAMERA, delegator);
		List<RecordingDate> dates = new ArrayList<RecordingDate>(delegator.getRecordingDates(cam));
		// Files come out in date order, then hour order, and of the requested type only. This
		// range ends before the 13:10 event of the second date, so that file is left out.
		List<MinuteFileInfo> events = delegator.getMinFilesInRange(MinuteFileInfo.RecordingType.EVENT, cam,
				at(dates.get(0), 9, 15, 5), at(dates.get(1), 13, 5, 0));
		assertEquals("[e15001510.iqr, 261208, 9, e05000520.iqr, 261208, 10, e20002030.iqr, 261208, 10, e45004530.iqr, 261209, 8]", events.toString());
		List<MinuteFileInfo> periodics = delegator.getMinFilesInRange(MinuteFileInfo.RecordingType.PERIODIC, cam,
				at(dates.get(0), 9, 20, 0), at(dates.get(1), 23, 59, 59));
		assertEquals("[p30003059.iqr, 261208, 9, p00000059.iqr, 261209, 8, p11001159.iqr, 261209, 13]", periodics.toString());
		// an end date without recordings
		assertEquals(periodics.toString(), delegator.getMinFilesInRange(MinuteFileInfo.RecordingType.PERIODIC, cam,
				at(dates.get(0), 9, 20, 0), at(new RecordingDate("261210"), 12, 0, 0)).toString());
		// start and end on one date
		assertEquals("[e15001510.iqr, 261208, 9, e05000520.iqr, 261208, 10]", delegator.getMinFilesInRange(MinuteFileInfo.RecordingType.EVENT, cam,
				at(dates.get(0), 9, 0, 0), at(dates.get(0), 10, 10, 0)).toString());

		// the export's frames of the range, without frame lists yet, one packet a minute file, then the end
		delegator.startGetExportFrameData(RecordingTree.CAMERA, events, at(dates.get(0), 9, 15, 5), at(dates.get(1), 13, 5, 0));
		// Each minute file of the range gives exactly one packet, in list order, and then
		// takePacket returns null.
		for (MinuteFileInfo minFile : events) {
			assertEquals(minFile, delegator.takePacket().getMinFileInfo());
		}
		assertNull(delegator.takePacket());
		assertTrue(delegator.noMoreRecordings());
	}

	@Test
	public void exportWritesTheFramesShownIntoAnAvi() throws Exception {
		// A file in the temporary folder, so each run starts without it.
		File avi = new File(folder.getRoot(), "events.avi");
		find(0, 9, 10, 0);
		// Searching from 9:10 of the first date ends on the frame at 9:15, which the dialog then
		// takes as its start.
		waitForPosition("12/8/2026, 9:15:0.0");
		ExportDialog dlg = openExport();
		// it starts at the frame shown
		assertEquals("12/8/2026", ((JComboBox) field(dlg, "comboStartDate")).getSelectedItem());
		assertEquals(9, ((JSpinner) field(dlg, "spinnerStartHour")).getValue());
		// With no save path yet, OK shows a message and keeps the dialog open.
		clickLater(dlg, "btnOk");
		assertEquals("Please specify where to save the exported file.", closeMessage());
		assertTrue(dlg.isShowing());

		// From 9:10 of the first date to 8:50 of the second, the range holds four event files:
		// three on the first date and the 8:45 one on the second.
		fillExport(dlg, "12/8/2026", 9, 10, "12/9/2026", 8, 50, avi);
		clickLater(dlg, "btnOk");
		assertEquals("Export completed for cam1.", closeMessage());
		// After the export, the player stands on a frame of the last exported file, at 8:45.
		assertEquals("12/9/2026, 8:45:0.400", position());

		List<String> chunks = new ArrayList<String>();
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		readChunks(bytes, 0, bytes.limit(), chunks);
		int frames = 0;
		for (String id : chunks) {
			// In AVI, 00dc is the id of a compressed video frame chunk of stream 0.
			if (id.equals("00dc")) frames++;
		}
		// Four event files times RecordingTree.FRAMES frames each.
		assertEquals(4 * RecordingTree.FRAMES, frames);
		// Skips the 4-byte id and the 4-byte size to reach the main AVI header.
		int avih = find(bytes, "avih") + 8;
		// The first header field is microseconds per frame: 1000000 / 5 = 200000, that is five
		// frames a second.
		assertEquals(1000000 / 5, bytes.getInt(avih));
		// Width and height sit at bytes 32 and 36 of the main AVI header.
		assertEquals(RecordingTree.WIDTH, bytes.getInt(avih + 32));
		assertEquals(RecordingTree.HEIGHT, bytes.getInt(avih + 36));
	}

	@Test
	public void stoppingAnExportAndNotKeepingItDeletesTheFile() throws Exception {
		File avi = new File(folder.getRoot(), "stopped.avi");
		ExportDialog dlg = openExport();
		// Both whole dates, a range long enough to be stopped while it runs.
		fillExport(dlg, "12/8/2026", 0, 0, "12/9/2026", 23, 59, avi);
		clickLater(dlg, "btnOk");
		// The player moving onto the first date shows that the export has begun.
		waitFor("the export to start", new Condition() {
			public boolean met() throws Exception {
				return position().startsWith("12/8/2026");
			}
		});
		clickLater(panel, "btnStopExport");
		final JOptionPane confirm = waitFor("the question", new Callable<JOptionPane>() {
			public JOptionPane call() {
				return findIn(showingDialog(), JOptionPane.class);
			}
		});
		assertEquals("Would you like to keep the exported recording?", confirm.getMessage());
		onEdt(new Callable<Object>() {
			public Object call() {
				// Setting the option pane's value answers the question as No.
				confirm.setValue(JOptionPane.NO_OPTION);
				return null;
			}
		});
		waitFor("the file to be deleted", new Condition() {
			public boolean met() {
				return !avi.exists();
			}
		});
		// The panel must leave its exporting state once the file is gone.
		assertFalse((Boolean) field(panel, "exporting"));
	}

	private ExportDialog openExport() throws Exception {
		clickLater(panel, "btnExport");
		return waitForWindow(ExportDialog.class);
	}

	private void fillExport(final ExportDialog dlg, final String startDate, final int startHour, final int startMin,
			final String endDate, final int endHour, final int endMin, final File saveAs) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JComboBox) field(dlg, "comboStartDate")).setSelectedItem(startDate);
				((JSpinner) field(dlg, "spinnerStartHour")).setValue(startHour);
				((JSpinner) field(dlg, "spinnerStartMin")).setValue(startMin);
				((JSpinner) field(dlg, "spinnerStartSec")).setValue(0);
				((JComboBox) field(dlg, "comboEndDate")).setSelectedItem(endDate);
				((JSpinner) field(dlg, "spinnerEndHour")).setValue(endHour);
				((JSpinner) field(dlg, "spinnerEndMin")).setValue(endMin);
				((JSpinner) field(dlg, "spinnerEndSec")).setValue(0);
				((JTextField) field(dlg, "txtSavePath")).setText(saveAs.getPath());
				return null;
			}
		});
	}

	private TimeSeriesCollection dataset() throws Exception {
		// Read on the event dispatch thread, where the chart is built.
		return onEdt(new Callable<TimeSeriesCollection>() {
			public TimeSeriesCollection call() {
				return (TimeSeriesCollection) chartPanel.getChart().getXYPlot().getDataset();
			}
		});
	}

	private static String values(TimeSeries series) {
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < series.getItemCount(); i++) {
			values.add(series.getValue(i).intValue());
		}
		return values.toString();
	}

	/** @return the screen point in the middle of a bar of the chart */
	private Point bar(final int series, final int item) throws Exception {
		return waitFor("bar " + item + " of series " + series, new Callable<Point>() {
			public Point call() throws Exception {
				return onEdt(new Callable<Point>() {
					public Point call() {
						// Paints at once, so the rendering info lists the entities of the chart as
						// it is now.
						chartPanel.paintImmediately(chartPanel.getBounds());
						for (Object o : chartPanel.getChartRenderingInfo().getEntityCollection().getEntities()) {
							if (o instanceof XYItemEntity && ((XYItemEntity) o).getSeriesIndex() == series
									&& ((XYItemEntity) o).getItem() == item) {
								Rectangle r = ((XYItemEntity) o).getArea().getBounds();
								// Bars of zero height are passed over; null is returned while no
								// matching bar has any area.
								if (r.height > 0) return chartPanel.translateJava2DToScreen(new Point(r.x + r.width / 2, r.y + r.height / 2));
							}
						}
						return null;
					}
				});
			}
		});
	}

	private ChartEntity entityAt(final Point p) throws Exception {
		return onEdt(new Callable<ChartEntity>() {
			public ChartEntity call() {
				// Undoes the scaling that bar() applied, in order to look up the entity under the
				// point.
				java.awt.geom.Point2D java2D = chartPanel.translateScreenToJava2D(p);
				return chartPanel.getChartRenderingInfo().getEntityCollection().getEntity(java2D.getX(), java2D.getY());
			}
		});
	}

	private void mouse(final int id, final Point p, final int button) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				// Only buttons 1 and 3 get a modifier mask; moves use NOBUTTON and no mask.
				int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : (button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0);
				// A synthetic event with popupTrigger false, which is why popup menus go through
				// rightClickAndChoose.
				chartPanel.dispatchEvent(new MouseEvent(chartPanel, id, System.currentTimeMillis(), mask, p.x, p.y, 1, false, button));
				return null;
			}
		});
	}

	private static void readChunks(ByteBuffer b, int start, int end, List<String> ids) {
		int pos = start;
		// Each chunk is an id, a little-endian size and then its data.
		while (pos + 8 <= end) {
			String id = fourCC(b, pos);
			int size = b.getInt(pos + 4);
			if (id.equals("RIFF") || id.equals("LIST")) {
				// RIFF and LIST carry a 4-byte form type after the size, so their children start
				// at byte 12 and end at 8 + size.
				readChunks(b, pos + 12, pos + 8 + size, ids);
			} else {
				ids.add(id);
			}
			// An odd-sized chunk is followed by one pad byte: size 5 moves on by 8 + 5 + 1 = 14.
			pos += 8 + size + (size & 1);
		}
	}

	private static int find(ByteBuffer b, String fourCC) {
		// Returns the first place the four bytes occur anywhere, on a chunk boundary or not, and
		// -1 if they never do.
		for (int i = 0; i + 4 <= b.limit(); i++) {
			if (fourCC(b, i).equals(fourCC)) return i;
		}
		return -1;
	}

	private static String fourCC(ByteBuffer b, int pos) {
		// Each byte becomes one char, which is enough for ASCII chunk ids.
		return new String(new char[] { (char) b.get(pos), (char) b.get(pos + 1), (char) b.get(pos + 2), (char) b.get(pos + 3) });
	}
}
