/*
 * Bundles a decoded image with the date, hour, timestamp, recording type and event index it came
 * with, plus optional encoded bytes. The constructor parses the date text once into a
 * month/day/year display form, and all getters then just return stored values.
 */
package com.SollaNia.IQRecorder;

import java.awt.image.BufferedImage;

/**
 * Wrapper class for a decoded image with its associated metadata.
 */
public class ImageWrapper {
	private byte[] imageBytes;
	private BufferedImage image;
	private String monDateYear;
	private String rawDateStr;
	private int hour;
	private FrameTimestamp timestamp;
	private MinuteFileInfo.RecordingType type;
	private int eventIndex = -1;
	
	public ImageWrapper(BufferedImage img, String dateStr, int hr, FrameTimestamp timestamp, MinuteFileInfo.RecordingType recType, int eventIdx) {
		// The unparsed text is kept as given, but the parsing below needs at least six leading
		// digits, or substring or parseInt throws and no wrapper is built.
		rawDateStr = dateStr;
		
		this.image = img;	
		
		// Parse string dateStr starting with yyMMdd
		int year = Integer.parseInt("20" + dateStr.substring(0, 2));
		int month = Integer.parseInt(dateStr.substring(2, 4));
		int date = Integer.parseInt(dateStr.substring(4, 6));
		
		// Format as month/date/year.
		monDateYear = String.format("%s/%s/%s", month, date, year);
		// Month and day come from parseInt, so the display string drops their leading zeros, and
		// the year always starts with 20.
		hour = hr;
		this.timestamp = timestamp;
		type = recType;
		this.eventIndex = eventIdx;
	}
	
	public ImageWrapper(byte[] imageBytes, BufferedImage img, String dateStr, int hr, FrameTimestamp timestamp, MinuteFileInfo.RecordingType recType, int eventIndex) {
		this(img, dateStr, hr, timestamp, recType, eventIndex);
		this.imageBytes = imageBytes;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public FrameTimestamp getTimestamp() {
		return timestamp;
	}
	
	public String getDisplayDateStr() {
		return monDateYear;
	}
	
	public String getRawDateStr() {
		return rawDateStr;
	}
	
	public int getHour() {
		return hour;		
	}
	
	public MinuteFileInfo.RecordingType getType() {
		return type;
	}
	
	public int getEventIndex() {
		return eventIndex;
	}
	
	public byte[] getImageBytes() {
		return imageBytes;
	}
}
