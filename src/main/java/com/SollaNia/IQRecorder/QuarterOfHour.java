/*
 * Models one 15-minute slot of a day as a JFreeChart time period, so a time series can hold
 * quarter-hour bars. previous() and next() build the neighbouring slots and roll over hour and day
 * boundaries. Ordering, equality and hashing all go through one serial index. The millisecond
 * bounds are computed once, at construction, against a default Calendar and then cached.
 */
package com.SollaNia.IQRecorder;

import java.util.Calendar;

import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;

/**
 * A quarter of an hour as a time period of the zoomed-in histogram.
 */
public class QuarterOfHour extends RegularTimePeriod {
	private Day day;
	private int hour;
	private int quarter;
	/**
	 * Set by peg(); the no-argument getters return these cached values, so they reflect the
	 * calendar used at the last peg.
	 */
	private long firstMillisecond;
	private long lastMillisecond;

	/**
	 * @param quarter
	 *            Quarter of the hour, 1-4
	 * @param hour
	 *            Hour, 0-23
	 * @param day
	 *            Day of the month
	 * @param month
	 *            Month, 1-12
	 * @param year
	 *            Year
	 */
	public QuarterOfHour(int quarter, int hour, int day, int month, int year) {
		this(quarter, hour, new Day(day, month, year));
	}

	private QuarterOfHour(int quarter, int hour, Day day) {
		// Both the public constructor and the neighbour builders pass through here, so every
		// instance holds quarter 1-4 and hour 0-23.
		if (quarter < 1 || quarter > 4 || hour < 0 || hour > 23) {
			throw new IllegalArgumentException("Invalid quarter " + quarter + " of hour " + hour);
		}
		this.quarter = quarter;
		this.hour = hour;
		this.day = day;
		peg(Calendar.getInstance());
	}

	public int getQuarter() {
		return quarter;
	}

	public int getHourValue() {
		return hour;
	}

	@Override
	public RegularTimePeriod previous() {
		if (quarter > 1) {
			return new QuarterOfHour(quarter - 1, hour, day);
		}
		if (hour > 0) {
			return new QuarterOfHour(4, hour - 1, day);
		}
		// Quarter 1 of hour 0 steps back to quarter 4 of hour 23 of the day before; a null from
		// Day.previous() is passed on.
		Day prevDay = (Day) day.previous();
		return prevDay == null ? null : new QuarterOfHour(4, 23, prevDay);
	}

	@Override
	public RegularTimePeriod next() {
		if (quarter < 4) {
			return new QuarterOfHour(quarter + 1, hour, day);
		}
		if (hour < 23) {
			return new QuarterOfHour(1, hour + 1, day);
		}
		Day nextDay = (Day) day.next();
		return nextDay == null ? null : new QuarterOfHour(1, 0, nextDay);
	}

	@Override
	public long getSerialIndex() {
		// There are 96 slots a day: day serial D, hour 13, quarter 2 gives (24D + 13) * 4 + 1 =
		// 96D + 53.
		return (day.getSerialIndex() * 24L + hour) * 4L + quarter - 1;
	}

	@Override
	public void peg(Calendar calendar) {
		firstMillisecond = getFirstMillisecond(calendar);
		lastMillisecond = getLastMillisecond(calendar);
	}

	@Override
	public long getFirstMillisecond() {
		return firstMillisecond;
	}

	@Override
	public long getFirstMillisecond(Calendar calendar) {
		// Calendar months count from 0 and Day months from 1. Quarter 3 starts at minute (3 - 1) *
		// 15 = 30.
		calendar.set(day.getYear(), day.getMonth() - 1, day.getDayOfMonth(), hour, (quarter - 1) * 15, 0);
		// set(year, month, date, hour, minute, second) leaves the millisecond field as it was, so
		// it is cleared here.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Override
	public long getLastMillisecond() {
		return lastMillisecond;
	}

	@Override
	public long getLastMillisecond(Calendar calendar) {
		// Quarter 3 ends at minute 3 * 15 - 1 = 44, second 59, millisecond 999.
		calendar.set(day.getYear(), day.getMonth() - 1, day.getDayOfMonth(), hour, quarter * 15 - 1, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

	public int compareTo(Object o) {
		if (o instanceof QuarterOfHour) {
			long diff = getSerialIndex() - ((QuarterOfHour) o).getSerialIndex();
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
		// other time periods sort after this one
		return (o instanceof RegularTimePeriod) ? 0 : 1;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QuarterOfHour && getSerialIndex() == ((QuarterOfHour) obj).getSerialIndex();
	}

	@Override
	public int hashCode() {
		// Equal serial indexes give equal hashes; the long is cut to its low 32 bits.
		return (int) getSerialIndex();
	}
}
