package com.SollaNia.IQRecorder;

import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A recording date directory, named yyMMdd, with the recorded hours of
 * that date.
 */
public class RecordingDate implements Comparable<RecordingDate> {
	/************************************************************************
	 * 
	 *                           Fields
	 * 
	 ************************************************************************/
	private String dateDirName;
	private int year;
	private int month;
	private int date;
	private int dstHr;
	private String dstHrDir;
	private NavigableMap<Integer, SimpleHourInfo> recHours;
	private boolean isHourListComplete;

	/************************************************************************
	 * 
	 *                          Methods
	 * 
	 ************************************************************************/
	public RecordingDate(String dateDirName) {
		this.dateDirName = dateDirName;
		// The name must be yyMMdd in digits, with years read as 20yy: "261209" gives 2026, 12, 9.
		// A shorter name throws StringIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException.
		year = Integer.parseInt("20" + dateDirName.substring(0, 2));
		month = Integer.parseInt(dateDirName.substring(2, 4));
		date = Integer.parseInt(dateDirName.substring(4, 6));
		// A concurrent map lets refreshRecHourList remove entries while iterating over the keys
		// without a ConcurrentModificationException.
		recHours = new ConcurrentSkipListMap<Integer, SimpleHourInfo>();
	}

	public String getDateDirName() {
		return dateDirName;
	}

	public int getYear() {
		return year;
	}

	/**
	 * @return the month, 1-12
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @return the day of the month
	 */
	public int getDate() {
		return date;
	}

	/**
	 * @return the date as month/date/year
	 */
	public String getDateDisplayString() {
		return String.format("%s/%s/%s", month, date, year);
	}

	/**
	 * @return the hour that is recorded twice on a daylight saving date, 0 or less if none
	 */
	public int getDstHr() {
		return dstHr;
	}

	public void setDstHr(int dstHr) {
		this.dstHr = dstHr;
	}

	public String getDstHrDir() {
		return dstHrDir;
	}

	public void setDstHrDir(String dstHrDir) {
		this.dstHrDir = dstHrDir;
	}

	public NavigableMap<Integer, SimpleHourInfo> getRecHours() {
		return recHours;
	}

	/**
	 * @return the recorded hours, or null if they are not loaded
	 */
	public NavigableSet<Integer> getHourKeySet() {
		// An empty map counts as not loaded, so a date with no recorded hours also gives null.
		if (recHours.isEmpty()) {
			return null;
		}
		return recHours.navigableKeySet();
	}

	public SimpleHourInfo getSimpleHourInfo(int hour) {
		return recHours.get(hour);
	}

	/**
	 * Make the hour list hold just the given hours. A changed list is no longer
	 * complete, and the infos from its former last hour on start anew, to be
	 * gathered again.
	 * 
	 * @param hours
	 *            The recorded hours of this date
	 */
	public void refreshRecHourList(NavigableSet<Integer> hours) {
		// Taken before the map changes, as the rebuild below starts from the former last hour.
		Integer fromHr = recHours.isEmpty() ? null : recHours.lastKey();
		for (Integer hr : recHours.keySet()) {
			if (!hours.contains(hr)) {
				recHours.remove(hr);
				isHourListComplete = false;
			}
		}
		for (Integer hr : hours) {
			if (!recHours.containsKey(hr)) {
				// New infos take the current DST hour and dir, so set those before refreshing.
				recHours.put(hr, new SimpleHourInfo(hr, dstHr, dstHrDir));
				isHourListComplete = false;
			}
		}
		if (!isHourListComplete && !hours.isEmpty()) {
			// With former hours [8, 13, 14] and new hours [8, 13], the start drops to 13. Hours
			// before it keep their gathered counts.
			if (fromHr == null || fromHr > hours.last()) {
				fromHr = hours.last();
			}
			for (Integer hr : hours.tailSet(fromHr, true)) {
				recHours.put(hr, new SimpleHourInfo(hr, dstHr, dstHrDir));
			}
		}
	}

	public boolean isHourListComplete() {
		return isHourListComplete;
	}

	public void setIsHourListComplete() {
		isHourListComplete = true;
	}

	public void clearHourList() {
		recHours.clear();
		isHourListComplete = false;
	}

	public int compareTo(RecordingDate recDate) {
		// Names in yyMMdd order sort as dates within one century.
		return dateDirName.compareTo(recDate.dateDirName);
	}

	@Override
	public String toString() {
		return getDateDisplayString();
	}
}
