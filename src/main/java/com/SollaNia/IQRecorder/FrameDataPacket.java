/*
 * Holds a block of frame bytes together with the MinuteFileInfo it came from, a start and end
 * index number and a total byte count, exactly as passed in; no getter computes anything.
 */
package com.SollaNia.IQRecorder;

public class FrameDataPacket {
	private byte[] frameBytes;
	private int totalBytes;
	private MinuteFileInfo minFileInfo;
	private int startIndexNum;
	private int endIndexNum;
	
	public FrameDataPacket(int totalBytes, byte[] frameBytes, int startIndexNum, int endIndexNum, MinuteFileInfo minFile) {
		this.frameBytes = frameBytes;
		this.totalBytes = totalBytes;
		this.startIndexNum = startIndexNum;
		this.endIndexNum = endIndexNum;
		this.minFileInfo = minFile;
	}
	
	public byte[] getFrameBytes() {
		return frameBytes;
	}

	public int getTotalBytes() {
		return totalBytes;
	}
	
	public MinuteFileInfo getMinFileInfo() {
		return minFileInfo;
	}
		
	public int getStartIndexNum() {
		return startIndexNum;
	}
	
	public int getEndIndexNum() {
		return endIndexNum;
	}
}
