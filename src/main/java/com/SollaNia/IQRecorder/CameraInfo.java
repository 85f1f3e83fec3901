/*
 * Caches one camera's recording dates and, per date directory, a map from hour to hour summary,
 * filling both lazily by listing remote directories through the DataDelegator under the layout
 * name/date/hour/minute-file. refreshRecordingDates syncs the date set and map with the remote
 * listing, refreshRecHours reads the hour directories of one date, and fillUpHrInfo counts the
 * minute files of one hour. getSimpleHrInfo and getRecHoursForDate trigger these refreshes on
 * cache misses. Both constructors leave recordingDates null, so setRecordingDates must be called
 * before any method that iterates it.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraInfo {
	private NavigableSet<RecordingDate> recordingDates;
	private RecordingDate selectedDate ;
	private String name;
	private String dnsNameOrIp;
	/**
	 * An empty inner map means the date is known but its hours are not yet loaded.
	 */
	private NavigableMap<String, NavigableMap<Integer, SimpleHourInfo>> hourInfoMap;
	private DataDelegator dataDelegator;
	
	private static final String DST_HOUR_token = "dst";	
	/**
	 * Accepts six-digit date directory names such as "230915"; anchors make find() behave as a
	 * full match.
	 */
	private static final Pattern recDatePattern = Pattern.compile("^\\d\\d[01]\\d[0-3]\\d$");
	/**
	 * Matches minute files like "e05001030.iqr": a type letter, then two four-digit minute-second
	 * pairs.
	 */
	private static final Pattern recTimePattern = Pattern.compile("^[epEP]([0-5][0-9][0-5][0-9]){2}\\.((iqrec)|(iqr))$");
	
	public CameraInfo(String name){
		this.name = name;
		hourInfoMap = new ConcurrentSkipListMap<String, NavigableMap<Integer,SimpleHourInfo>>();
	}
	
	public CameraInfo(String name, DataDelegator dataDelegator){
		this.name = name;
		hourInfoMap = new ConcurrentSkipListMap<String, NavigableMap<Integer,SimpleHourInfo>>();
		this.dataDelegator = dataDelegator;
	}


	/**
	 * @return the recordingDates
	 */
	public NavigableSet<RecordingDate> getRecordingDates() {
		return recordingDates;
	}

	/**
	 * @param recordingDates the recordingDates to set
	 */
	public void setRecordingDates(NavigableSet<RecordingDate> recordingDates) {
		this.recordingDates = recordingDates;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the dns name or ip
	 */
	public String getDnsNameOrIp() {
		return dnsNameOrIp;
	}

	/**
	 * @param dnsNameOrIp the dns name or ip to set
	 */
	public void setDnsNameOrIp(String dnsNameOrIp) {
		this.dnsNameOrIp = dnsNameOrIp;
	}

	public boolean isRecording(boolean isStandAlone) {
		// A null reply counts as not recording, and the result is always false when isStandAlone
		// is true.
		String isRecording = HttpConnection.getOid(dnsNameOrIp, "1.13.11", dataDelegator.getCamUserName(), dataDelegator.getCamPassword());
		return (!isStandAlone && isRecording != null && isRecording.equalsIgnoreCase("ENABLED"));
	}

	/**
	 * Linear scan, case-insensitive; returns null when no date matches.
	 */
	public RecordingDate getRecDateFromDisplayString(String dateDisplayStr){
		for (RecordingDate d : recordingDates){
			if (d.getDateDisplayString().compareToIgnoreCase(dateDisplayStr) == 0)
				return d;
		}
		return null;
	}
	
	public RecordingDate getRecDateFromRawDateStr(String dateStr){
		for (RecordingDate d : recordingDates){
			if (d.getDateDirName().compareToIgnoreCase(dateStr) == 0)
				return d;
		}
		return null;
	}
	
	/**
	 * Matches by compareTo, not equals.
	 */
	public boolean containsRecDate(RecordingDate recDate){
		for (RecordingDate d : recordingDates){
			if (d.compareTo(recDate) == 0)
				return true;
		}
		return false;
	}
	
	public RecordingDate getSelectedDate(){	return selectedDate; }

	public void addHourInfoEntry(String dateDirStr, NavigableMap<Integer, SimpleHourInfo> entry){
		hourInfoMap.put(dateDirStr, entry);
	}
	
	/**
	 * On a missing date it refreshes all dates once; if the hour is absent or incomplete it
	 * re-lists the hours, then either builds and fills the entry or drops it from the cache. A
	 * null dateDir or unknown date returns null.
	 */
	public SimpleHourInfo getSimpleHrInfo(String dateDir, Integer hr){
		SimpleHourInfo hrInfo = null;
		if (dateDir != null){
			// get the recorded hours map for the date
			NavigableMap<Integer, SimpleHourInfo> recHours = hourInfoMap.get(dateDir);
			if (recHours == null){
				refreshRecordingDates();
				recHours = hourInfoMap.get(dateDir);
			}
			if (recHours != null){
				hrInfo = recHours.get(hr);
				if (hrInfo == null || !hrInfo.isInfoComplete()){
					NavigableSet<Integer> hours = refreshRecHours(dateDir);
					if (hours.contains(hr)){
						if (hrInfo == null){
							RecordingDate recDate = getRecDateFromRawDateStr(dateDir);
							hrInfo = new SimpleHourInfo(hr, recDate.getDstHr(), recDate.getDstHrDir());
						}
						fillUpHrInfo(hrInfo, dateDir);
						recHours.put(hr, hrInfo);
					} else {
						recHours.remove(hr);
					}
				}
			}
		}
		return hrInfo;
	}
	
	/**
	 * Returns null for a date still unknown after the refresh; an empty map prompts the delegator
	 * to fetch hour details.
	 */
	public NavigableMap<Integer, SimpleHourInfo> getRecHoursForDate(String dateDir){
		NavigableMap<Integer, SimpleHourInfo> result = null;
		if (dateDir != null){
			if (!hourInfoMap.containsKey(dateDir)){
				// not found, refresh 
				Logger.log("===== date not found, refreshing list of dates");
				refreshRecordingDates();
			}
			result = hourInfoMap.get(dateDir);
			if (result != null && result.size() == 0){
				dataDelegator.getRecHoursDetails(this, getRecDateFromRawDateStr(dateDir));
			}
		}
		return result;
	}
		
	private void fillUpHrInfo(SimpleHourInfo simpleHourInfo, String dateDir){
		// get all minute files
		List<RemoteFile> minFiles = dataDelegator.listDir(name + "/" + dateDir+"/"+simpleHourInfo.getHourDir());
		String fileName;
		String startMinStr;
		String endMinStr;
		if (minFiles != null){
			for (RemoteFile remoteFile: minFiles) {
				// Lowercasing lets the later "e" check also cover uppercase names.
				fileName = remoteFile.getName().toLowerCase();
				Matcher matcher = recTimePattern.matcher(fileName);
				if (!remoteFile.isDir() && matcher.find()) {
					
					startMinStr = fileName.substring(1,3);
					int startMin = Integer.parseInt(startMinStr);
					// Minutes 0-14, 15-29 and 30-44 map to intervals 0-2, anything else to 3;
					// "e05001030.iqr" has start minute 05, so interval 0.
					IntervalInfo intervalInfo = null;
					// compute 15 min interval
					if (startMin >= 0 && startMin < 15)
						intervalInfo = simpleHourInfo.getIntervalInfo(0);
					else if (startMin >= 15 && startMin < 30)
						intervalInfo = simpleHourInfo.getIntervalInfo(1);
					else if (startMin >= 30 && startMin < 45)
						intervalInfo = simpleHourInfo.getIntervalInfo(2);
					else
						intervalInfo = simpleHourInfo.getIntervalInfo(3);

					// Characters 5-6 hold the end minute, so "e05001030.iqr" records hour:05:10;
					// other files count as periodic.
					if (fileName.startsWith("e")) {
						endMinStr = fileName.substring(5,7);
						String infoStr = String.format("%s:%s:%s", simpleHourInfo.getHour(), startMinStr, endMinStr);
						simpleHourInfo.addEventInfoEntry(infoStr);
						simpleHourInfo.incrementEventCount();
						
						intervalInfo.addEventInfoEntry(infoStr);
						intervalInfo.incrementEventCount();
					} else {
						simpleHourInfo.incrementPeriodicCount();
						intervalInfo.incrementPeriodicCount();
					}
				}			
			}
			// finalize runs only when at least one file was counted.
			if (simpleHourInfo.getEventCount() > 0 || simpleHourInfo.periodicCount > 0){
				simpleHourInfo.finalize();
			}		
		}
	}
	
	// retrieves recorded hours for a date; hours at or after the DST hour are shifted by one
	public NavigableSet<Integer> refreshRecHours(String dateDir){
		// Returns an empty set when the listing is null.
		List<RemoteFile> files = dataDelegator.listDir(name + "/" + dateDir);
		ConcurrentSkipListSet<Integer> sortedRecHours = new ConcurrentSkipListSet<Integer>();				
		String hrFileName;
		if (files != null){
			int hr;
			int dstHr = -1;
			for (RemoteFile file: files) {		
				hrFileName = file.getName().toLowerCase();
				// A name like "02dst" gives hour 3, which is added and recorded on the date.
				if (hrFileName.contains(DST_HOUR_token)){  // dst hr is found
					String dstHrStr = hrFileName.substring(0, hrFileName.indexOf(DST_HOUR_token));
					dstHr = Integer.parseInt(dstHrStr);
					dstHr += 1;
					sortedRecHours.add(dstHr);
					RecordingDate recDate = getRecDateFromRawDateStr(dateDir);
					recDate.setDstHr(dstHr);
					recDate.setDstHrDir(hrFileName);
				} else {
					hr = Integer.parseInt(hrFileName);
					// Only hours listed after the DST directory are shifted, since dstHr stays -1
					// until it is seen; with "02dst" first, "03" becomes 4.
					if (dstHr > 0 && hr >= dstHr)
						hr++; // adjust normal hr
					sortedRecHours.add(hr);
				}
			}		
		}
		return sortedRecHours;
	}

	public boolean isLastDate(RecordingDate recDate) {
		// Compares with the latest date, the set being sorted.
		return recordingDates != null && recordingDates.size() > 0 && recDate.compareTo(recordingDates.last()) == 0;
	}

	// retrieves from cam the recording dates and removes dates no longer present
	public void refreshRecordingDates(){
		Logger.log(name + ": refreshing recording dates...");
		List<RemoteFile> files = dataDelegator.listDir(name);
		
		if (files != null){
			String fileName;
			ConcurrentSkipListSet<String> remoteFileNames = new ConcurrentSkipListSet<String>();
			for (RemoteFile file: files) {
				fileName = file.getName();
				Matcher matcher = recDatePattern.matcher(fileName);
				
				if (matcher.find()) {
					remoteFileNames.add(fileName);
					//add date to the hour info map if not exists, reserved for data retrieval on demand 
					if (hourInfoMap.get(fileName) == null){
						hourInfoMap.put(fileName, 
								new ConcurrentSkipListMap<Integer, SimpleHourInfo>());
					}
					// add new recording date
					if (getRecDateFromRawDateStr(fileName) == null){
						recordingDates.add(new RecordingDate(fileName));
					}
				}				
			}
			// remove old dates
			Set<String> keySet = hourInfoMap.keySet();
			List<String> keysToRemove = new ArrayList<>();
			for (String key : keySet){
				if (!remoteFileNames.contains(key)){
					keysToRemove.add(key);
				}
			}
			RecordingDate recDate;
			for (String s : keysToRemove){
				hourInfoMap.remove(s);
				recDate = getRecDateFromRawDateStr(s);
				recordingDates.remove(recDate);
			}
		}
	}

	/**
	 * Selecting the same date is a no-op; switching clears the old date's hours and selects the
	 * matching instance from recordingDates, which is null if none matches.
	 */
	public void setSelectedDate(RecordingDate date) {
		if (selectedDate != null && selectedDate.compareTo(date) != 0){
			selectedDate.clearHourList();
			RecordingDate recDate = getRecDateFromRawDateStr(date.getDateDirName());
			selectedDate = recDate;
		} else if (selectedDate == null){
			RecordingDate recDate = getRecDateFromRawDateStr(date.getDateDirName());
			selectedDate = recDate;
		}
	}

	
}
