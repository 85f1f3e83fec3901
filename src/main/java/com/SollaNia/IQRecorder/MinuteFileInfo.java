package com.SollaNia.IQRecorder;

import java.util.List;

/**
 * Contains info regarding a minute file along
 * with a list of frame infos in that file. List
 * should only be initialized when a minute file
 * is opened.
 */
public class MinuteFileInfo implements Comparable<MinuteFileInfo> {
	/*******************************************************************
	 * 
	 *                         Fields and enums
	 * 
	 ********************************************************************/
	public enum RecordingType {
		EVENT, PERIODIC
	};

	private RecordingType type;
	
	private String fileName;		
	private int fileSize;
	private int hour;			
	private String hrDir;			
	private String date; 			
	
	private FrameTimestamp startTime;
	private FrameTimestamp endTime;
	private int eventIndex;		
	

	/**
	 * Null until setFrameInfoList runs; getFrameCount, addFrameInfo and every getFrameInfo
	 * overload throw NullPointerException before that.
	 */
	private List<FrameInfo> frameInfoList;
	
	private String signature;
	
	private MinuteFileInfo prevMinFile;
	private MinuteFileInfo nextMinFile;

	/**
	 * Minute file m0e0400. 
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param date
	 * @param hr
	 */
	public MinuteFileInfo(String fileName, int fileSize, String date, int hr) {
		this.fileName = fileName;
		this.date = date;
		this.hour = hr;
		// -1 until setEventIndex assigns an event.
		eventIndex = -1;
		
		// Extract data from minute file name.
		char c = fileName.charAt(0);

		if (c == 'e' || c == 'E') {
			type = RecordingType.EVENT;
		} else {
			type = RecordingType.PERIODIC;
		}

		int startMin = Integer.parseInt(fileName.substring(1, 3));
		int startSec = Integer.parseInt(fileName.substring(3, 5));
		int endMin = Integer.parseInt(fileName.substring(5, 7));
		int endSec = Integer.parseInt(fileName.substring(7, 9));
		
		this.fileSize = fileSize;
		this.startTime = new FrameTimestamp(startMin, startSec, 0);
		this.endTime = new FrameTimestamp(endMin, endSec, 0);
	}

	/**
	 * Minute file m0e0400. 
	 * 
	 * @param fileName
	 * @param fileSize
	 * @param date
	 * @param hr
	 * @param hrDir
	 */
	public MinuteFileInfo(String fileName, int fileSize, String date, int hr, String hrDir) {		
		this(fileName, fileSize, date, hr);
		
		this.hrDir = hrDir;
	}

	/**
	 * Get the type of recording this minute file is for. Either
	 * EVENT or PERIODIC
	 * @return
	 */
	public RecordingType getType() {
		return type;
	}

	/**
	 * Return the name of the hour directory in which this
	 * minute file is stored.
	 * @return
	 */
	public String getHrDir() {
		return hrDir;
	}

	/**
	 * Return the hour that this minute file contains a portion of
	 * @return
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * 	Return the date relative to UTC that the camera believes
		the minute was recorded on (e.g. the date recorded on camera).
	 * @return
	 */
	public String getRawRecDate() {
		return date;
	}

	/**
	 * Return the filename of the minute file
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Return the size of this minute file in bytes
	 * @return
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Return the timestamp of the first frame in the minute file
	 * @return
	 */
	public FrameTimestamp getStartTime() {
		return startTime;
	}

	/**
	 * Return the timestamp of the last frame in the minute file
	 * @return
	 */
	public FrameTimestamp getEndTime() {
		return endTime;
	}

	/**
	 * True once a list has been set, even if it is empty.
	 */
	public boolean hasFrameInfoList() {
		return frameInfoList != null;
	}
	
	/**
	 * Set the frame index of this minute file from frame number
	 * zero to frameInfoList.size()
	 * @param fInfoList
	 */
	public void setFrameInfoList(List<FrameInfo> fInfoList) {
		this.frameInfoList = fInfoList;
	}

	/**
	 * Get the total number of frames in this minute file. This
	 * is equivalent to the size of the frame index.
	 * 
	 * @return
	 */
	public int getFrameCount() {
		return frameInfoList.size();
	}

	/**
	 * Append a frame info to the frame index.
	 * @param anIndex
	 */
	public void addFrameInfo(FrameInfo anIndex) {
		frameInfoList.add(anIndex);
	}

	public MinuteFileInfo getPrevMinFile() {
		return prevMinFile;
	}

	public void setPrevMinFile(MinuteFileInfo prevMinFile) {
		this.prevMinFile = prevMinFile;
	}

	public MinuteFileInfo getNextMinFile() {
		return nextMinFile;
	}

	public void setNextMinFile(MinuteFileInfo nextMinFile) {
		this.nextMinFile = nextMinFile;
	}	
	public int getEventIndex() {
		return eventIndex;
	}
	
	public void setEventIndex(int eventIndex) {
		this.eventIndex = eventIndex;
	}

	/**
	 * Get the first index of the minute file which contains the
	 * frame nearest the hour passed to the specified minute and
	 * second. If no such frame can be found in the index, return
	 * the last frame.
	 * @param minute
	 * @param second
	 * @return
	 */
	public FrameInfo getFrameInfo(int minute, int second) {
		FrameInfo result = null;
		int ms;
		int deltaMs = 0;
		// A zero-length span returns the last frame without searching.
		if (startTime.compareTo(endTime) != 0) {
			// Target offset from the file start, matched against the running sum of frame deltas.
			// Requesting 01:32 in a file starting at 01:30 is 2000 ms; with deltas
			// 0,500,500,500,500 the fifth frame is returned. If the target is never reached, the
			// last frame is returned. An empty list throws.
			ms = ((minute - startTime.getMinute()) * 60 + second - startTime.getSecond()) * 1000;	
			result = frameInfoList.get(frameInfoList.size() - 1);		
			for(FrameInfo idx: frameInfoList){
				deltaMs += idx.getDeltaMsPrev();
				if(deltaMs >= ms){
					result = idx;
					break;
				}				
			}
		}
		else {
			result = frameInfoList.get(frameInfoList.size() - 1);
		}
		return result;
	}
	
	/**
	 * Get the first index of the minute file which contains the
	 * frame with timestamp nearest to the one made up by the
	 * input parameters.
	 * @param minute
	 * @param second
	 * @param millisecond
	 * @return
	 */
	public FrameInfo getFrameInfo(int minute, int second, int millisecond) {
		FrameInfo result = null;
		int ms;
		int deltaMs = 0;
		// Same search with millisecond precision and no zero-span shortcut. A time before the
		// start gives a negative target, which yields the first frame.
		ms = ((minute - startTime.getMinute()) * 60 + second - startTime.getSecond()) * 1000 + millisecond;	
		result = frameInfoList.get(frameInfoList.size() - 1);		
		for(FrameInfo idx: frameInfoList){
			deltaMs += idx.getDeltaMsPrev();
			if(deltaMs >= ms){
				result = idx;
				break;
			}			
		}
		return result;	
	}
	
	/**
	 * Get the frame info at the given position in the frame index.
	 * 
	 * @param indexNumber
	 * @return
	 */
	public FrameInfo getFrameInfo(int indexNumber) {
		return frameInfoList.get(indexNumber);		
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Compares the starting times of the two minute files; on equal
	 * starting times an earlier ending time sorts first.
	 */
	public int compareTo(MinuteFileInfo minFileInfo) {
		// Orders by start time, with equal starts ordered by end time.
		if (startTime.compareTo(minFileInfo.startTime) == 0) {
			return endTime.compareTo(minFileInfo.endTime);
		}
		
		if (startTime.compareTo(minFileInfo.startTime) > 0) {
			return 1;
		} else if (startTime.compareTo(minFileInfo.startTime) < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		return fileName + ", " + date + ", " + hour;
	}
}
