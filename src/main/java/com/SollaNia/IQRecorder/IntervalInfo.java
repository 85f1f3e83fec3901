/*
 * Tallies periodic and event recordings for one interval through increment calls and collects
 * event description strings, which finalize sorts.
 */
package com.SollaNia.IQRecorder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Info regarding a one hour period. Gives number of
 * periodic and event recordings and info on each individual event.
 */
public class IntervalInfo {
	/*********************************************************************
	 * 
	 *                          Fields
	 * 
	 *********************************************************************/
	protected int periodicCount;
	protected int eventCount;
	protected ArrayList<String> eventInfoList;
	

	
	public IntervalInfo() {
		periodicCount = 0;
		eventCount = 0;
		eventInfoList = new ArrayList<String>();
	}

	public int getPeriodicCount() {
		return periodicCount;
	}

	public int getEventCount() {
		return eventCount;
	}
	
	public void incrementEventCount() {
		eventCount++;
	}
	
	public void incrementPeriodicCount() {
		periodicCount++;
	}
	
	public void addEventInfoEntry(String infoString) {
		eventInfoList.add(infoString);
	}
	
	public String getEventInfoEntry(int idx) {
		// Only an index at or past the end yields null; a negative index still reaches get and
		// throws.
		if (idx < eventInfoList.size()) {
			return eventInfoList.get(idx);
		} else {
			return null;
		}
	}
	
	@Override
	public void finalize() {
		// Sorts in natural String order, so indices passed to getEventInfoEntry afterwards refer
		// to sorted positions.
		Collections.sort(eventInfoList);
	}
}
