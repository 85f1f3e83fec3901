/*
 * Minute, second and millisecond of a frame, normalised on construction and ordered field by
 * field.
 */
package com.SollaNia.IQRecorder;

public class FrameTimestamp implements Comparable<FrameTimestamp> {
	private int minute;
	private int second;
	private int millisec;
	
	public FrameTimestamp(int min, int sec, int ms) {
		// Carries overflow upward without wrapping minutes: (1, 59, 1500) becomes 2:0.500.
		millisec = ms % 1000;
		second = (sec + ms / 1000) % 60;
		minute = min + (sec + ms / 1000) / 60;
	}
	
	public int getMinute() {
		return minute;
	}
	
	public int getSecond() {
		return second;
	}

	public int getMilliSec() {
		return millisec;
	}
	
	/**
	 * Compares minute, then second, then millisecond, returning -1, 0 or 1.
	 */
	public int compareTo(FrameTimestamp time) {
		int compareResult = 0;
		if (minute < time.minute || 
		    (minute == time.minute && second < time.second) ||
		    (minute == time.minute && second == time.second && millisec < time.millisec))
		{
			compareResult = -1;
		} else if (minute > time.minute || 
				  (minute == time.minute && second > time.second) ||
				  (minute == time.minute && second == time.second && millisec > time.millisec)) {
			compareResult = 1;
		}
		
		return compareResult;
	}

	@Override
	public String toString() {
		// Fields are not zero-padded, so 5 ms prints as ".5".
		return String.format("%s:%s.%s", minute, second, millisec);
	}	
}
