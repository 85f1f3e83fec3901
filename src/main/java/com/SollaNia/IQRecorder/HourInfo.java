package com.SollaNia.IQRecorder;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The class represents the data encapsulation of recording information at an
 * hour level.
 */
public class HourInfo {
	private int hour;
	private String hrDir;
	/**
	 * Iteration follows MinuteFileInfo's natural ordering. The prev/next links and event indexes
	 * are derived from that order and go stale after an add.
	 */
	private NavigableSet<MinuteFileInfo> minuteFiles;
	private int eventCount;
	/**
	 * Reset on every addMinuteFile. Each lookup rebuilds the links through sortMinFiles before it
	 * uses them.
	 */
	private boolean minFileSorted;

	public HourInfo(int hour) {
		this.hour = hour;
		minuteFiles = new ConcurrentSkipListSet<MinuteFileInfo>();
		minFileSorted = false;
	}

	public HourInfo(int hour, String hrDir) {
		this.hour = hour;
		this.hrDir = hrDir;
		minuteFiles = new ConcurrentSkipListSet<MinuteFileInfo>();
		minFileSorted = false;
	}

	public int getHour() {
		return hour;
	}

	public int getMinFileCount() {
		return minuteFiles.size();
	}

	/**
	 * Get the event count for this hour.
	 * 
	 * @return The event count
	 */
	public int getEventCount() {
		return eventCount;
	}

	/**
	 * Set the event count for this hour.
	 * 
	 * @param eventCount
	 *            The event count
	 */
	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	/**
	 * Whether time lapse recording exists in this hour.
	 * 
	 * @return True if there is a time lapse recording. Otherwise false.
	 */
	public boolean hasTimeLapseRecording() {
		// eventCount comes only from setEventCount and is not counted from the files. For example,
		// 5 files with eventCount 3 gives true.
		return (minuteFiles.size() - eventCount) > 0;
	}

	/**
	 * Add a minute file in this hour.
	 * 
	 * @param minFile
	 *            A minute file of a stream.
	 */
	public void addMinuteFile(MinuteFileInfo minFile) {
		minuteFiles.add(minFile);
		minFileSorted = false;
	}

	/**
	 * Get the list of minute files.
	 * 
	 * @return The list of minute files.
	 */
	public NavigableSet<MinuteFileInfo> getMinFileList() {
		// This returns the set itself. Adding to it directly does not reset minFileSorted.
		return minuteFiles;
	}

	/**
	 * Get a minute file which encloses a given time
	 * 
	 * @param minute
	 *            Minute of the time
	 * @param second
	 *            Second of the time
	 * @return The minute file requested
	 */
	public MinuteFileInfo getMinuteFile(int minute, int second) {
		MinuteFileInfo minuteFile = null;
		FrameTimestamp streamTime = new FrameTimestamp(minute, second, 0);

		if (!minFileSorted) {
			sortMinFiles();
		}

		// Walking in set order, the first file that either encloses the time or starts at or after
		// it is returned. The result is null when every file ends before the time.
		for (MinuteFileInfo minFile : minuteFiles) {
			if ((minFile.getStartTime().compareTo(streamTime) <= 0)
					&& (minFile.getEndTime().compareTo(streamTime) >= 0)) {
				minuteFile = minFile;
				break;
			} else if (minFile.getStartTime().compareTo(streamTime) >= 0) {
				minuteFile = minFile;
				break;
			}
		}

		return minuteFile;
	}

	/**
	 * Get a minute file based on its position in the minute file list.
	 * 
	 * @param index
	 *            Index of minute file location in the list
	 * @return A minute file
	 */
	public MinuteFileInfo getMinuteFile(int index) {
		// Out-of-range indexes give null. A valid index costs a linear walk.
		if ((index < 0) || (index >= minuteFiles.size())) {
			return null;
		}

		if (!minFileSorted) {
			sortMinFiles();
		}

		int i = 0;
		for (MinuteFileInfo minFile : minuteFiles) {
			if (i == index) {
				return minFile;
			}
			i++;
		}

		return null;
	}

	/**
	 * Get an event minute file before a given time
	 * 
	 * @param minute
	 *            Minute of the time
	 * @param second
	 *            Second of the time
	 * @return The minute file requested
	 */
	public MinuteFileInfo getEventMinFileBefore(int minute, int second) {
		MinuteFileInfo minuteFile;

		// The check relies on the stored eventCount, so a zero there returns null even if
		// event-typed files are present.
		if (eventCount == 0) {
			return null;
		}

		if (!minFileSorted) {
			sortMinFiles();
		}

		FrameTimestamp timeToCompare = new FrameTimestamp(minute, second, 0);

		// This walks backward from the last file through the prev links, so it returns the latest
		// event starting at or before the time.
		for (minuteFile = getMinuteFile(getMinFileCount() - 1); minuteFile != null; minuteFile = minuteFile
				.getPrevMinFile()) {
			if ((minuteFile.getType() == MinuteFileInfo.RecordingType.EVENT)
					&& (minuteFile.getStartTime()
							.compareTo(timeToCompare) <= 0)) {
				return minuteFile;
			}
		}

		return null;
	}

	/**
	 * Get an event minute file after a given time
	 * 
	 * @param minute
	 *            Minute of the time
	 * @param second
	 *            Second of the time
	 * @return The minute file requested
	 */
	public MinuteFileInfo getEventMinFileAfter(int minute, int second) {
		MinuteFileInfo minuteFile;

		if (eventCount == 0) {
			return null;
		}

		if (!minFileSorted) {
			sortMinFiles();
		}

		FrameTimestamp timeToCompare = new FrameTimestamp(minute, second, 0);
		for (minuteFile = getMinuteFile(0); minuteFile != null; minuteFile = minuteFile
				.getNextMinFile()) {
			if ((minuteFile.getType() == MinuteFileInfo.RecordingType.EVENT)
					&& (minuteFile.getStartTime()
							.compareTo(timeToCompare) >= 0)) {
				return minuteFile;
			}
		}

		return null;
	}

	/**
	 * Get an nth event minute file which is the n_th occurrence.
	 * 
	 * @param nth
	 *            n_th occurrence of the event
	 * @return An event minute file
	 */
	public MinuteFileInfo getNthEventMinFile(int nth) {
		// nth is 1-based: 1 gives the first event, and 0 or a negative value gives null. Event
		// indexes set by sortMinFiles are 0-based instead.
		int i = 0;

		if (!minFileSorted) {
			sortMinFiles();
		}

		Logger.log("Number of min files: " + minuteFiles.size());
		for (MinuteFileInfo minFile : minuteFiles) {
			if (minFile.getType() == MinuteFileInfo.RecordingType.EVENT) {
				i++;
				if (i == nth) {
					return minFile;
				}
			}
		}

		return null;
	}

	/**
	 * Assign event indexes to the event minute files in order and set up the
	 * associations to the next and previous minute files.
	 */
	public void sortMinFiles() {
		MinuteFileInfo minFile;
		int eventIdx = 0;

		for (Iterator<MinuteFileInfo> iterator = minuteFiles.iterator(); iterator
				.hasNext();) {
			minFile = iterator.next();
			if (minFile.getType() == MinuteFileInfo.RecordingType.EVENT) {
				minFile.setEventIndex(eventIdx);
				eventIdx++;
			}
			// The first file gets a null prev and the last file gets a null next.
			minFile.setPrevMinFile(minuteFiles.lower(minFile));
			minFile.setNextMinFile(minuteFiles.higher(minFile));
		}

		minFileSorted = true;
	}
}
