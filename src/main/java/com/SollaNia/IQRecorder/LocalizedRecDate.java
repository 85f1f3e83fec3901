package com.SollaNia.IQRecorder;

/**
 *  Holds two recording date objects. One containing dates and times
 *  in local timezone as saved on camera, one in utc.
 *
 */
public class LocalizedRecDate {

	/************************************************************************
	 * 
	 *                           Fields
	 * 
	 ************************************************************************/
	private int year;
	private int month;
	private int date;
	private String recDateDisplayString;
	private RecordingDate localRecDate;
	private RecordingDate utcRecDate;
	
	/************************************************************************
	 * 
	 *                          Methods
	 * 
	 ************************************************************************/
	public RecordingDate getLocalRecDate() {
		// Returns null until setLocalRecDate is called; getUtcRecDate behaves the same way with
		// its setter.
		return localRecDate;
	}
	
	public void setLocalRecDate(RecordingDate rd) {
		localRecDate = rd;
	}	
	
	public RecordingDate getUtcRecDate() {
		return utcRecDate;
	}
	
	public void setUtcRecDate(RecordingDate rd) {
		utcRecDate = rd;
	}
	
	/**
	 * Both dates start null; fill them through the setters.
	 */
	public LocalizedRecDate()
	{
		
	}
}
