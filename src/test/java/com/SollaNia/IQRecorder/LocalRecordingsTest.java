/*
 * Tests the DataDelegator on a local folder. Each test writes the shared recording tree into a
 * temporary folder and sets the delegator up with that path alone, leaving host and login null.
 * The tests cover listing cameras, dates, hours and counts, and reading frames. They also check
 * that counts stay right across repeated refreshes, that hours map to directories on a daylight
 * saving date, and how playback and export end when recordings run out or a minute file has no
 * frames.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NavigableSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalRecordingsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File root;
	private DataDelegator delegator;
	private CameraInfo cam;

	@Before
	public void setUp() throws Exception {
		root = folder.getRoot();
		RecordingTree.write(root);
		delegator = new DataDelegator(true, false, true);
		delegator.setup(null, 0, root.getPath(), null, null, null, null, null, null, null);
		cam = new CameraInfo(RecordingTree.CAMERA, delegator);
	}

	@Test
	public void listsCameraDatesHoursCountsAndReadsAFrame() throws Exception {
		assertEquals(Arrays.asList(RecordingTree.CAMERA), delegator.getCameras());
		NavigableSet<RecordingDate> dates = delegator.getRecordingDates(cam);
		assertEquals("[12/8/2026, 12/9/2026]", dates.toString());

		RecordingDate date1 = dates.first();
		delegator.getRecHoursDetails(cam, date1);
		assertEquals("[9, 10]", date1.getRecHours().keySet().toString());
		// Hour 9 of the first date has one event and two periodic files; hour 10 has two events.
		assertCounts(date1, 9, 1, 2);
		assertCounts(date1, 10, 2, 0);
		// Quarter index 1 is 9:15-9:29, where the event at 9:15:15 falls.
		assertEquals(1, date1.getSimpleHourInfo(9).getIntervalInfo(1).getEventCount());
		assertEquals("9:15:15", date1.getSimpleHourInfo(9).getEventInfoEntry(0));

		HourInfo hour = delegator.getHourInfo(RecordingTree.CAMERA, RecordingTree.DATE1, date1.getSimpleHourInfo(9));
		MinuteFileInfo minFile = hour.getMinuteFile(1);
		assertEquals("e15001510.iqr", minFile.getFileName());
		delegator.retrieveFrameInfoList(RecordingTree.CAMERA, minFile);
		assertEquals(RecordingTree.FRAMES, minFile.getFrameCount());
		assertEquals("15:0.400", minFile.getFrameInfo(2).getTimestamp().toString());

		FrameDataPacket packet = delegator.getFrameBytes(RecordingTree.CAMERA, minFile, 1);
		int size = minFile.getFrameInfo(1).getFrameSize();
		// The frame's JPEG bytes start at offset 4 of the packet and must equal the bytes in the
		// file.
		byte[] jpeg = Arrays.copyOfRange(packet.getFrameBytes(), 4, 4 + size);
		assertArrayEquals(RecordingTree.frameOf(new File(root, "cam1/261208/09/e15001510.iqr"), 1), jpeg);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(RecordingTree.WIDTH, img.getWidth());
		assertEquals(RecordingTree.HEIGHT, img.getHeight());
		assertEquals("localhost:8080", delegator.getIpForCam(RecordingTree.CAMERA));
	}

	@Test
	public void countsStayEqualToTheFilesAcrossRefreshes() throws Exception {
		RecordingDate date2 = delegator.getRecordingDates(cam).last();
		delegator.getRecHoursDetails(cam, date2);
		// A second refresh with nothing new must not add to the counts.
		delegator.getRecHoursDetails(cam, date2);
		assertCounts(date2, 13, 1, 1);

		// a new hour and a new file in the last hour appear while recording
		RecordingTree.writeMinuteFile(new File(root, "cam1/261209/13/e30003010.iqr"), 1);
		RecordingTree.writeMinuteFile(new File(root, "cam1/261209/14/p00000059.iqr"), 2);
		// The hours change from {8, 13} to {8, 13, 14}, with 13 as the former last hour.
		// refreshRecHourList therefore starts hours 13 and 14 anew so they are counted again, and
		// keeps hour 8. Repeating the refresh would show any count added twice.
		for (int i = 0; i < 3; i++) {
			delegator.getRecHoursDetails(cam, date2);
		}
		assertEquals("[8, 13, 14]", date2.getRecHours().keySet().toString());
		assertCounts(date2, 8, 1, 1);
		assertCounts(date2, 13, 2, 1);
		assertCounts(date2, 14, 0, 1);

		// an emptied hour leaves the list, and the hour before it becomes the last one
		new File(root, "cam1/261209/14/p00000059.iqr").delete();
		new File(root, "cam1/261209/14").delete();
		// With hour 14 gone, the former last hour 14 is above the new last hour 13, so the refresh
		// starts from 13 and recounts it to the same two events and one periodic.
		delegator.getRecHoursDetails(cam, date2);
		delegator.getRecHoursDetails(cam, date2);
		assertEquals("[8, 13]", date2.getRecHours().keySet().toString());
		assertCounts(date2, 13, 2, 1);
	}

	@Test
	public void hourDirsFollowTheDaylightSavingHour() throws Exception {
		// This date's name sorts before the tree's other dates, so first() below picks it.
		File dstDate = new File(root, "cam1/261101");
		for (String hr : new String[] { "00", "01", "01dst", "02" }) {
			RecordingTree.writeMinuteFile(new File(dstDate, hr + "/p00000059.iqr"), 0);
		}
		RecordingDate date = delegator.getRecordingDates(cam).first();
		delegator.getRecHoursDetails(cam, date);
		// The dst dir becomes hour 2 and each later hour shifts up by one: dir 02 holds hour 3.
		assertEquals(2, date.getDstHr());
		ArrayList<String> dirs = new ArrayList<String>();
		for (SimpleHourInfo info : date.getRecHours().values()) {
			dirs.add(info.getHour() + "=" + info.getHourDir());
			assertEquals(1, info.getPeriodicCount());
		}
		assertEquals("[0=00, 1=01, 2=01dst, 3=02]", dirs.toString());
		// A date with no hours loaded gives null, not an empty set.
		assertNull(new RecordingDate("261102").getHourKeySet());
	}

	@Test(timeout = PlayerFixture.TIME_LIMIT_MS)
	public void playbackAndExportEndWithoutRecordingsAndAtADamagedMinuteFile() throws Exception {
		// A camera without recordings ends at once: no packet, and no more recordings.
		delegator.startGetFrameData(false, new CameraInfo("nocam", delegator), new PositionMarker());
		assertNull(delegator.takePacket());
		assertTrue(delegator.noMoreRecordings());

		// a minute file that holds its signature only, after the last one
		Files.write(new File(root, "cam1/261209/13/e12001259.iqr").toPath(), "IQRECV1.0\0".getBytes("US-ASCII"));
		RecordingDate lastDate = delegator.getRecordingDates(cam).last();
		delegator.startGetFrameData(false, cam, PlayerFixture.at(lastDate, 13, 10, 0));
		assertEquals("e10001030.iqr", delegator.takePacket().getMinFileInfo().getFileName());
		assertEquals("p11001159.iqr", delegator.takePacket().getMinFileInfo().getFileName());
		// Playback ends at the file after the periodic one instead of giving a packet for it.
		assertNull(delegator.takePacket());
		assertTrue(delegator.noMoreRecordings());

		// the next event is that damaged minute file
		delegator.startGetEventFrameData(false, null, cam, PlayerFixture.at(lastDate, 13, 11, 0));
		// Starting the event search right before that file gives no packet at all.
		assertNull(delegator.takePacket());
		assertTrue(delegator.noMoreRecordings());

		// an export of the hour's events ends at that damaged minute file
		PositionMarker start = PlayerFixture.at(lastDate, 13, 10, 0);
		PositionMarker end = PlayerFixture.at(lastDate, 13, 59, 59);
		delegator.startGetExportFrameData(RecordingTree.CAMERA,
				delegator.getMinFilesInRange(MinuteFileInfo.RecordingType.EVENT, cam, start, end), start, end);
		assertEquals("e10001030.iqr", delegator.takePacket().getMinFileInfo().getFileName());
		// The range lists that file after the 13:10 event, and the export stops there.
		assertNull(delegator.takePacket());
		assertTrue(delegator.noMoreRecordings());
	}

	private void assertCounts(RecordingDate date, int hour, int events, int periodics) {
		// The failure message names the hour and which of the two counts differs.
		SimpleHourInfo info = date.getSimpleHourInfo(hour);
		assertEquals("events of hour " + hour, events, info.getEventCount());
		assertEquals("periodics of hour " + hour, periodics, info.getPeriodicCount());
	}
}
