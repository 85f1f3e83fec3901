/*
 * Holds a playback position as a recording date, an hour and a frame timestamp, and orders
 * positions by date, then hour, then timestamp.
 */
package com.SollaNia.IQRecorder;

public class PositionMarker implements Comparable<PositionMarker>
{
	RecordingDate recDate;
	int hour;
	FrameTimestamp timestamp;
	
	// Getters and Setters
	public RecordingDate getRecDate() 
	{
		return recDate;
	}
	
	public void setRecDate(RecordingDate recDate) 
	{
		this.recDate = recDate;
	}
	
	public int getHour() 
	{
		return hour;
	}
	
	public void setHour(int hour) 
	{
		this.hour = hour;
	}
	
	public FrameTimestamp getTimestamp() 
	{
		return timestamp;
	}
	
	public void setTimestamp(FrameTimestamp timestamp) 
	{
		this.timestamp = timestamp;
	}
	
	public String toString()
	{
		return String.format("%s, %s:%s", recDate.toString(), hour, timestamp);
	}
	
	/**
	 * The outer test is true when this position is at or after pos in date, hour, timestamp order;
	 * only then does the inner test check whether it is also at or before pos, which gives 0, and
	 * otherwise 1. Failing the outer test gives -1. For example, equal dates with hours 3 and 5
	 * give -1 without comparing the timestamps.
	 */
	public int compareTo(PositionMarker pos) 
	{
		// check for greater or equal (date, then hour, then timestamp)
		if((this.recDate.compareTo(pos.recDate) >= 0) && 
				((this.recDate.compareTo(pos.recDate) != 0) || (this.hour >= pos.hour)) &&
				((this.recDate.compareTo(pos.recDate) != 0) || (this.hour != pos.hour) || 
					(this.timestamp.compareTo(pos.timestamp) >= 0)))
		{
			// check for less or equal, which makes it equal
			if((this.recDate.compareTo(pos.recDate) <= 0) && 
					((this.recDate.compareTo(pos.recDate) != 0) || (this.hour <= pos.hour)) &&
					((this.recDate.compareTo(pos.recDate) != 0) || (this.hour != pos.hour) || 
						(this.timestamp.compareTo(pos.timestamp) <= 0)))
				return 0;
			
			return 1;
		}
		
		return -1;
	}
}
