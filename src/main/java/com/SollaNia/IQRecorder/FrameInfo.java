/*
 * Describes one frame record: its offset, size, event mask, index and timestamp, plus links to
 * neighbouring records that callers set to form a doubly linked chain. The constructor derives a
 * playback pause from the gap to the previous frame. deltaMsNext, frameSize and the links start at
 * zero or null and are filled in by setters.
 */
package com.SollaNia.IQRecorder;

public class FrameInfo {//represents a frame record in iqr file 
	private int offset;
	private int deltaMsPrev;
	private int deltaMsNext;
	private int framePauseTime;
	private int eventMask;
	private int frameSize;
	private int indexNumber;
	private FrameTimestamp timestamp;
	private FrameInfo prevFrameInfo;
	private FrameInfo nextFrameInfo;
	
	public FrameInfo() {}
	
	public FrameInfo(int offset, int deltaMs, int eventMask, int indexNumber, FrameTimestamp timestamp) {
		this.offset = offset;
		this.deltaMsPrev = deltaMs;
		// The pause is the previous gap when it lies in 1..200 ms, otherwise 200: e.g. 40 gives
		// 40, while 0, a negative value or 350 gives 200.
		this.framePauseTime = (deltaMs <= 200 && deltaMs > 0 ? deltaMs : 200);
		this.eventMask = eventMask;
		this.indexNumber = indexNumber;
		this.timestamp = timestamp;
	}
	
	public int getFrameOffset() {
		return offset;
	}
	
	public int getDeltaMsPrev() {
		return deltaMsPrev;
	}
	
	public int getDeltaMsNext() {
		return deltaMsNext;
	}
	
	public int getFramePauseTime() {
		return framePauseTime;
	}
	
	public void setDeltaMsNext(int deltaMsNext) {
		this.deltaMsNext = deltaMsNext;
	}
	
	public FrameTimestamp getTimestamp() {
		return timestamp;
	}
	
	public int getEventMask() {
		return eventMask;
	}
	
	public FrameInfo getPrevFrameInfo () {
		return prevFrameInfo;
	}
	
	public void setPrevFrameInfo(FrameInfo prevFrameInfo) {
		this.prevFrameInfo = prevFrameInfo;
	}
	
	public FrameInfo getNextFrameInfo () {
		return nextFrameInfo;
	}
	
	public void setNextFrameInfo(FrameInfo nextFrameInfo) {
		this.nextFrameInfo = nextFrameInfo;
	}
	
	public int getFrameSize() {
		return frameSize;
	}
	
	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}
	
	public int getIndexNumber() {
		return indexNumber;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException when timestamp is null, as after the no-argument
		// constructor.
		return String.format("offset=%s, frameSize=%s, timestamp=%s", offset, frameSize, timestamp.toString());
	}
}
