package com.SollaNia.IQRecorder;

/**
 * Recording counts of one recorded hour of a date, for the whole hour
 * and for each of its four quarters.
 */
public class SimpleHourInfo extends IntervalInfo {
	private int hour;
	private int dstHr;
	private String dstHrDir;
	private IntervalInfo[] quarters;
	private boolean isInfoComplete;

	public SimpleHourInfo(int hour, int dstHr, String dstHrDir) {
		super();
		this.hour = hour;
		this.dstHr = dstHr;
		this.dstHrDir = dstHrDir;
		quarters = new IntervalInfo[4];
		for (int i = 0; i < quarters.length; i++) {
			quarters[i] = new IntervalInfo();
		}
	}

	public int getHour() {
		return hour;
	}

	/**
	 * Name of the hour directory. On a daylight saving date the DST hour is
	 * stored in the DST hour dir and each later hour in the dir of the hour before.
	 * 
	 * @return The hour directory name
	 */
	public String getHourDir() {
		int dirHour = hour;
		// With DST hour 2 and dir "01dst", hour 1 gives "01", hour 2 gives "01dst" and hour 3
		// gives "02".
		if (dstHr > 0 && hour >= dstHr) {
			if (hour == dstHr) {
				return dstHrDir;
			}
			dirHour = hour - 1;
		}
		// Always two digits: hour 0 gives "00".
		return (dirHour >= 10) ? "" + dirHour : "0" + dirHour;
	}

	/**
	 * @param quarter
	 *            Quarter of the hour, 0-3
	 * @return The counts of the quarter
	 */
	public IntervalInfo getIntervalInfo(int quarter) {
		// Indexes run 0-3 here, whereas QuarterOfHour numbers its quarters 1-4.
		return quarters[quarter];
	}

	public boolean isInfoComplete() {
		return isInfoComplete;
	}

	@Override
	public void finalize() {
		super.finalize();
		for (IntervalInfo quarter : quarters) {
			quarter.finalize();
		}
		// Complete only after the hour and all four quarters are finalized.
		isInfoComplete = true;
	}
}
