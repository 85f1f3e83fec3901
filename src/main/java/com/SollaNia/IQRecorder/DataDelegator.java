/*
 * Fetches recorded camera frames from a tree of camera, date, hour and minute-file directories
 * through one data provider (HTTP, file system or FTP) chosen in the constructor and configured by
 * setup. Forward, backward, export and event playback run as tasks on one worker thread. Each task
 * downloads ranges of frames and puts them as packets into a two-slot blocking queue, which the
 * consumer drains with takePacket while watching noMoreRecordings and readFailed. The single-frame
 * methods (getFrameBytes, getFrameDataBefore, getFrameDataAfter, getFrameDataAt) return one packet
 * directly instead. A minute file's frame index is read from the end of the file once and kept on
 * its MinuteFileInfo, while date and hour lists are listed again from the provider on most calls.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataDelegator {
	
	/**
	 * Single worker thread: every start call submits its task here, so playback tasks run one
	 * after another and never at the same time.
	 */
	private final ExecutorService executor;
	/**
	 * Future of the most recently submitted task; stopGetFrameData cancels it and waits on it.
	 */
	private Future<?> currentTask;
	
	private static final String SIGNATURE = "IQRECV1.0";
	/**
	 * Length of the block at the start of each minute file. Index offsets count from just after
	 * it, so reads add it to the offset. The same length also follows the index length at the
	 * file's end.
	 */
	private static final int SIGNATURE_SIZE = 10;
	/**
	 * Width of the int holding the index length, stored just before the trailing signature block.
	 */
	private static final int INDEX_LEN_SIZE = 4;
	/**
	 * Each index entry is three ints: frame offset, milliseconds since the file start, and event
	 * mask. One extra slot of this size before the entries holds the last frame's size in its
	 * first int.
	 */
	private static final int INDEX_ENTRY_SIZE = 12;
	public static String REC_ROOT = null;
	/**
	 * Most frames per packet in forward, backward and export playback; for example, 25 frames go
	 * out as 0-9, 10-19 and 20-24.
	 */
	private static final int NUM_PLAYBACK_FRAMES = 10;
	/**
	 * An hour directory whose lower-cased name contains this token holds the repeated hour of a
	 * DST change; getCurrentRecHours reads the hour number in front of it.
	 */
	private static final String DST_HOUR_token = "dst";
	private IDataProvider dataProvider = null;
	private String camUsername;
	private String camPassword;
	/**
	 * Set by a worker task when it runs out of recordings or fails; takePacket stops waiting once
	 * it is set. It is volatile because the worker writes it and the consumer thread reads it.
	 */
	private volatile boolean noMoreRec = false;
	private volatile boolean readFailed = false; // the last playback or export ended on a read error
	/**
	 * Set by stopGetFrameData; every loop in the worker tasks checks it and returns at the next
	 * check.
	 */
	private volatile boolean playStopped = false;
	/**
	 * The ^ and $ anchors make find() match only whole names of six digits, with the third digit 0
	 * or 1 and the fifth 0 to 3.
	 */
	private final Pattern recDatePattern = Pattern.compile("^\\d\\d[01]\\d[0-3]\\d$"); // ex. 201103
	/**
	 * The name is an 'e' or 'p' in either case, then two four-digit groups, then .iqrec or .iqr.
	 * Names ending in .tmp or containing letters before the extension never match, so files still
	 * being written are left out of hour listings.
	 */
	private final Pattern recTimePattern = Pattern.compile("^[epEP]([0-5]\\d[0-5]\\d){2}\\.((iqrec)|(iqr))$");	
	/**
	 * Capacity 2 with fair ordering: the worker blocks in put while two packets wait, so downloads
	 * never run more than two packets ahead of the consumer.
	 */
	private BlockingQueue<FrameDataPacket> dataBucket;
	private boolean isStandalone;

	public DataDelegator (boolean isStandalone, boolean useHttp, boolean isFileSystem) {
		this.isStandalone = isStandalone;
		// useHttp wins over isFileSystem; FTP is used only when both are false.
		if (useHttp) {
			this.dataProvider = new HttpDataProvider(isStandalone);
		} else if (isFileSystem) {
			this.dataProvider = new FileSystemDataProvider();
		} else {
			this.dataProvider = new FTPDataProvider();
		}
		this.dataBucket = new ArrayBlockingQueue<FrameDataPacket>(2, true);
		executor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Passes on only the arguments the chosen provider takes. The camera credentials are kept
	 * whatever the provider, because closeCurrentRecording and getCamUserName use them.
	 */
	public void setup(String ftpServerIp, int ftpServerPort, String recRoot, String ftpAltHost, String ftpUsername,
			String ftpPassword, String camName, String camIp, String camUsername, String camPassword) throws DataBrokerSetupException {
		this.camUsername = camUsername;
		this.camPassword = camPassword;
		
    	// The final else can cast without a check, because the constructor only ever creates these
    	// three provider types.
    	if (dataProvider instanceof FTPDataProvider) {
    		((FTPDataProvider) dataProvider).setup(ftpServerIp, ftpServerPort, recRoot, ftpAltHost, ftpUsername, ftpPassword);
    	} else if (dataProvider instanceof HttpDataProvider) {
    		((HttpDataProvider) dataProvider).setup(camName, camIp, camUsername, camPassword);
    	} else {
    		((FileSystemDataProvider) dataProvider).setup(recRoot);
    	}
	}
	
	public void stop() {
		// Stops the provider first. After executor.shutdown a running task may still finish, but
		// any later start call is rejected with RejectedExecutionException.
		dataProvider.stop();
		if (executor != null) {
			executor.shutdown();
		}
	}
	
	private void addPacket(FrameDataPacket packet) {
		try {
			// Blocks while two packets are waiting. If interrupted, for example by cancel(true) in
			// stopGetFrameData, the packet is dropped after logging.
			dataBucket.put(packet);
 		} catch (InterruptedException e) {
 			Logger.log("DataDelegator: interrupted while waiting to put data in bucket");
 		}
	}
	
	public FrameDataPacket takePacket() {
		// returns null if play is stopped
		if (playStopped) {
			return null;
		}
		FrameDataPacket dataPacket = null;
		// When the queue is empty, it polls in one-second slices so it can re-check the stop and
		// end flags between waits. It returns null once either flag is set and nothing has
		// arrived. Packets still queued when noMoreRec is set are handed out first through the
		// else branch.
		if (dataBucket.isEmpty()) {
			try {
				while (!playStopped && !noMoreRec && dataPacket == null) { 
					dataPacket = dataBucket.poll(1000, TimeUnit.MILLISECONDS);
				}
 			} catch (InterruptedException e) {
 				Logger.log("BucketManager: Interrupted while waiting for next data packet.");
 				dataPacket = null;
 			}
		} else {
			// The queue can be emptied by another thread between the check and the poll, so this
			// may return null without waiting.
			dataPacket = dataBucket.poll(); // may return null
		}
		return dataPacket;
	}

	public String getCamUserName() {
		return this.camUsername;
	}
	
	public String getCamPassword() {
		return this.camPassword;
	}
	
	public String getIpForCam(String camName) {
		Logger.log("Getting IP address for " + camName);
		return this.dataProvider.getCameraIp(camName);
	}
	
	public void startGetFrameData(final boolean backward, final CameraInfo camInfo, final PositionMarker currentPos) {
		// The flags are reset before submitting, so the consumer does not read the previous run's
		// end or failure as belonging to this run.
		noMoreRec = false;
		readFailed = false;
		playStopped = false;
		
		Runnable task = new Runnable() {
			public void run() {
				if (backward) {
					getFrameDataBackward(camInfo, currentPos);
				} else {
					getFrameDataForward(camInfo, currentPos);
				}
			}
		};
		
		currentTask = executor.submit(task);
	}
	
	public void startGetEventFrameData(final boolean backward, final MinuteFileInfo currentEventMinFile, final 
			CameraInfo camera, final PositionMarker currentPos) {
		Logger.log("\n\n*****startGetEventFrameData " + backward);
		// Event playback sends at most one minute file as a single packet. Any exception thrown
		// while searching becomes a read error through endOnReadError.
		noMoreRec = false;
		readFailed = false;
		playStopped = false;
		
		Runnable task = new Runnable() {
			public void run() {
				Logger.log("*****startGetEventFrameData.Run()");
				try {
					if (backward) {
						getEventDataBackward(camera, currentEventMinFile, currentPos);
					} else {
						getEventDataForward(camera, currentEventMinFile, currentPos);
					}
				} catch (Exception e) {
					e.printStackTrace();
					endOnReadError("getEventData", e);
				}
			}
		};
		
		currentTask = executor.submit(task);
	}
	
	public void startGetExportFrameData(final String camera, final List<MinuteFileInfo> minFiles,
			final PositionMarker startPosition, final PositionMarker endPosition) {
		
		noMoreRec = false;
		readFailed = false;
		playStopped = false;
		
		Runnable task = new Runnable() {
			public void run() {
				// minFiles must hold at least one file; get(0) throws on an empty list, and the
				// exception is not caught inside this task.
				MinuteFileInfo firstMinFile = minFiles.get(0);
				if (!firstMinFile.hasFrameInfoList()) {
					retrieveFrameInfoList(camera, firstMinFile);
				}
				FrameInfo firstMinFileStartFrameInfo = firstMinFile.getFrameInfo(0);
				
				// check if startPosition is within firstMinFile
				if (firstMinFile.getRawRecDate().equalsIgnoreCase(startPosition.getRecDate().getDateDirName()) &&
					firstMinFile.getHour() == startPosition.getHour() &&
					firstMinFile.getStartTime().compareTo(startPosition.getTimestamp()) < 0) {
					firstMinFileStartFrameInfo = firstMinFile.getFrameInfo(startPosition.getTimestamp().getMinute(),
							startPosition.getTimestamp().getSecond());
				}
				
				getExportFrameData(camera, minFiles, firstMinFileStartFrameInfo);
			}
		};
		
		currentTask = executor.submit(task);
	}
	
	private void getExportFrameData(String camName, List<MinuteFileInfo> minFiles,
			FrameInfo currentFrameInfo) {
		// Drops packets left over from a previous task before queuing new ones.
		dataBucket.clear();
		
		try {
			Logger.log("***Starting getFrameDataForward");
			
			MinuteFileInfo minFile = minFiles.get(0);
			FrameInfo startFrameInfo = currentFrameInfo;
			FrameInfo endFrameInfo;
			int i = 0;
			boolean isEOF;
			boolean cancelled = false;
			
			// Walks minFiles in list order and sends each file in packets of up to
			// NUM_PLAYBACK_FRAMES frames. It sets noMoreRec after the last file, unless it was
			// stopped.
			while (minFile != null) {
				isEOF = false;
				// get all frames from currentFrameInfo to end of file or playStopped
				while (!isEOF) {
					if (playStopped) {
						Logger.log("getFrameDataForward: getExportFrameDatt is cancelled. Thread: " +
								Thread.currentThread().getId());
						cancelled = true;
						return;
					}
					// Traced with 25 frames: start 0 gives 10 < 25, so the end is 9; start 10
					// gives end 19; start 20 fails the test, so the end stays at the last frame,
					// 24. The next frame after 24 is null, which marks EOF.
					endFrameInfo = minFile.getFrameInfo(minFile.getFrameCount() - 1);
					if (startFrameInfo.getIndexNumber() + NUM_PLAYBACK_FRAMES < minFile.getFrameCount()) {
						endFrameInfo = minFile.getFrameInfo(startFrameInfo.getIndexNumber() + NUM_PLAYBACK_FRAMES - 1);
					}
					downloadDataPacket(camName, minFile, startFrameInfo, endFrameInfo);
					startFrameInfo = endFrameInfo.getNextFrameInfo();
					if (startFrameInfo == null) {
						isEOF = true;
					}
				}
				
				if (!cancelled) {
					// get to next minute file
					i++;
					if (i < minFiles.size()) {
						minFile = minFiles.get(i);
						// The first file's index was loaded by the caller, so only the following
						// files are loaded here.
						if (!minFile.hasFrameInfoList()) {
							retrieveFrameInfoList(camName, minFile);
						}
						startFrameInfo = minFile.getFrameInfo(0);
					} else {
						minFile = null;
						Logger.log("No more minutes files to export.");
					}
				} else {
					break;
				}
			}
			if (!cancelled) {
				noMoreRec = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			endOnReadError("getExportFrameData", e);
		}

		Logger.log("Done getting export data");
	}
	
	private void getFrameDataBackward(CameraInfo camInfo, PositionMarker currentPos) {
		// Plays from the current position back to the earliest recording. It walks dates from
		// newest to oldest, hours from latest to earliest and files from last to first, each
		// packet ending one frame before the previous packet began.
		dataBucket.clear();
		
		try {
			Logger.log("***Starting getFrameDataBackward.");
			String camName = camInfo.getName();
			RecordingDate currentDate = currentPos.getRecDate();
			NavigableSet<RecordingDate> recDates;
			recDates = this.getRecordingDates(camInfo);
			
			// The set may still hold dates from before the current date. The inclusive headSet
			// keeps the current date and everything earlier, and descendingSet then visits the
			// newest first.
			recDates = recDates.headSet(currentDate, true); // get all dates including currentPos
			
			Logger.log("No. rec dates in range: " + recDates.size());
			
			recDates = recDates.descendingSet();
			
			NavigableSet<Integer> recHours;
	
			SimpleHourInfo simpleHInfo;
			HourInfo hInfo;
			FrameInfo endFrameInfo = null;
			Integer hour = currentPos.getHour();
			boolean isBOF; // first frame of playlist
			boolean started = false; // started with first hour
			boolean cancelled = false;
	
			for (RecordingDate recDate: recDates) {
				if (playStopped) {
					Logger.log("getFrameDataBackward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
					cancelled = true;
					return;
				}
				// get rec hours for this date
				this.getRecHoursDetails(camInfo, recDate);
				recHours = getCurrentRecHours(camName, recDate);
	
				// On the current date only hours up to the current hour are kept; on earlier dates
				// hour has been raised to 23.
				recHours = recHours.headSet(hour, true);
	
	
				recHours = recHours.descendingSet();
	
				Logger.log("No. rec hours in range: " + recHours.size());
				// get all hours to the left of hour including hour
				for (Integer hr : recHours) {
					if (playStopped) {
						Logger.log("getFrameDataBackward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
						cancelled = true;
						return;
					}
					simpleHInfo = recDate.getSimpleHourInfo(hr);
					
					// download the hour info from the camera
					hInfo = getHourInfo(camName, recDate.getDateDirName(), simpleHInfo);
					
					// Hours that cannot be listed or hold no minute files are skipped.
					if (hInfo == null || hInfo.getMinFileCount() == 0) {
						continue;
					}
	
					// get all minute files to the left of currentPosition (minFile)
					// if started, get all minute files in hour
					NavigableSet<MinuteFileInfo> minFileList = hInfo.getMinFileList();
	
					MinuteFileInfo lastMinFile;
					// Only the first hour reached is trimmed to the current position. started is
					// set even when no file matches the position, and then that hour plays from
					// its last file's last frame.
					if (!started) {
						// get all min files to the left of currentPos
						lastMinFile = hInfo.getMinuteFile(currentPos.getTimestamp().getMinute(), 
								currentPos.getTimestamp().getSecond());
						if (lastMinFile == null) {
							Logger.log("No last min file in " + hInfo.getHour() + " for current pos " + currentPos);
						} else {
							// Keeps files up to and including the one containing the current
							// minute and second; descendingSet below plays them newest first.
							minFileList = minFileList.headSet(lastMinFile, true); // get all files including lastMinFile
							if (!lastMinFile.hasFrameInfoList()) {
								retrieveFrameInfoList(camName, lastMinFile);
							}
							endFrameInfo = lastMinFile.getFrameInfo(currentPos.getTimestamp().getMinute(),
									currentPos.getTimestamp().getSecond(), currentPos.getTimestamp().getMilliSec());
						}
						started = true;
					}
					
					minFileList = minFileList.descendingSet();
					
					for (MinuteFileInfo minFileInfo: minFileList) {
						if (playStopped) {
							Logger.log("getFrameDataBackward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
							cancelled = true;
							return;
						}
						if (!minFileInfo.hasFrameInfoList()) {
							retrieveFrameInfoList(camName, minFileInfo);
						}
						isBOF = false;
						
						// endFrameInfo is null after a file reaches its first frame, so each
						// following file begins at its own last frame.
						if (endFrameInfo == null) {
							endFrameInfo = minFileInfo.getFrameInfo(minFileInfo.getFrameCount() - 1); // last frame in file
						}
						
						while (!isBOF) {
							if (playStopped) {
								Logger.log("getFrameDataBackward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
								cancelled = true;
								return;
							}
							FrameInfo startFrameInfo = null; 
							// Traced with a last index of 24: start 15 gives packet 15-24; end 14
							// gives start 5, packet 5-14; end 4 is under 10, so the start is 0,
							// packet 0-4. The frame before 0 is null, so the file is done. Each
							// packet still lists its frames in ascending order.
							if (endFrameInfo.getIndexNumber() >= NUM_PLAYBACK_FRAMES) {
								startFrameInfo = minFileInfo.getFrameInfo(endFrameInfo.getIndexNumber() - NUM_PLAYBACK_FRAMES + 1);
							} else {
								startFrameInfo = minFileInfo.getFrameInfo(0);
							}
	
							downloadDataPacket(camName, minFileInfo,
									startFrameInfo, endFrameInfo);
	
							endFrameInfo = startFrameInfo.getPrevFrameInfo();
							if (endFrameInfo == null) {
								isBOF = true;
							} 
						}
					}
				}
				// Every earlier date is read from its last hour down.
				hour = 23; // max hour
			}
			if (!cancelled) {
				noMoreRec = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			endOnReadError("getFrameDataBackward", e);
		}
	}

	private void getFrameDataForward(CameraInfo camInfo, PositionMarker currentPos) {
		dataBucket.clear();
		
		try {
			Logger.log("***Starting getFrameDataForward.");
			String camName = camInfo.getName();
			RecordingDate currentDate = currentPos.getRecDate();
			Integer hour = currentPos.getHour();
			NavigableSet<RecordingDate> recDates;
			recDates = this.getRecordingDates(camInfo);
			
			// With no dates at all, or a failed listing, the end is signalled at once and nothing
			// is queued.
			if (recDates == null || recDates.isEmpty()) {
				// there is no data at all
				noMoreRec = true;
				return;
			}
			
			recDates = recDates.tailSet(currentDate, true); // get all dates including currentDate
			Logger.log("No. rec dates in range: " + recDates.size());
	
			NavigableSet<Integer> recHours;
			
			SimpleHourInfo simpleHInfo;
			HourInfo hInfo;
			FrameInfo startFrameInfo = null;
			FrameInfo endFrameInfo;
			RecordingDate recDate; // to enable passing param to subset and tailset
			boolean isLastDay = false;
			boolean isLastHour = false;
			boolean isLastMinFile = false;
			boolean isEOF; // end of file reached
			boolean started = false; // started with first hour
			boolean cancelled = false;
			int minFileCount;
			List<RemoteFile> files;
			boolean isRecording; // true if camera is currently recording
			
			// Walks shrinking tailSet views instead of iterators, so the hour and minute sets can
			// be swapped for freshly listed ones mid-walk when new recordings appear.
			while (!recDates.isEmpty()) {
				if (playStopped) {
					Logger.log("getFrameDataForward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
					cancelled = true;
					return;
				}
				recDate = recDates.first();
				
				// get the list of hours for this day in the recording
				this.getRecHoursDetails(camInfo, recDate);
				// isLastDay, isLastHour and isLastMinFile together mark the newest known
				// recording, where the loop checks whether the camera has written more.
				if (recDates.size() == 1) {
					isLastDay = true;
				}
				
				// get rec hours for this date
				recHours = getCurrentRecHours(camName, recDate);
				
				recHours = recHours.tailSet(hour, true); // get all hours including currentHour
				
				Logger.log("No. rec hours in range: " + recHours.size());
				
				while (!recHours.isEmpty()) {
					if (playStopped) {
						Logger.log("getFrameDataForward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
						cancelled = true;
						return;
					}
					// get state
					hour = recHours.first();
					if (recHours.size() == 1) {
						isLastHour = true;
					}
					// if last hour, get the most recent hour list; check if a new hour has been added
					if (isLastDay && isLastHour) {
						Logger.log("Last hour, checking for recordings in new hour");
						recHours = getCurrentRecHours(camName, recDate);
						recHours = recHours.tailSet(hour, true);
					}
				
					simpleHInfo = recDate.getSimpleHourInfo(hour);
					
					// download the hour info from the camera
					hInfo = getHourInfo(camName, recDate.getDateDirName(), simpleHInfo);
					
					if (hInfo == null || hInfo.getMinFileCount() == 0) {
						// Moves the view past an hour that cannot be listed or is empty and tries
						// the next hour.
						recHours = recHours.tailSet(hour, false); // get hours to the right of hour
						continue;
					}
	
					// get all minute filesto the right of currentPosition (minFile)
					// if started, get all minute files in hour
					NavigableSet<MinuteFileInfo> minFileList = hInfo.getMinFileList();
					minFileCount = minFileList.size();
					MinuteFileInfo firstMinFile;
					
					// Only the first hour reached starts at the frame for the current minute,
					// second and millisecond. After each file ends, startFrameInfo is null again,
					// so later files start at frame 0.
					if (!started) {
						// get all min files to the right of currentPos
						firstMinFile = hInfo.getMinuteFile(currentPos.getTimestamp().getMinute(), 
								currentPos.getTimestamp().getSecond());
						if (firstMinFile == null) {
							Logger.log("No first min file in " + hInfo.getHour() + " for current pos " + currentPos);
						} else {
							minFileList = minFileList.tailSet(firstMinFile, true); // get all files including firstMinFile
							if (!firstMinFile.hasFrameInfoList()) {
								retrieveFrameInfoList(camName, firstMinFile);
							}
							startFrameInfo = firstMinFile.getFrameInfo(currentPos.getTimestamp().getMinute(),
									currentPos.getTimestamp().getSecond(), currentPos.getTimestamp().getMilliSec());
						}
						started = true;
					}
					
					isLastMinFile = false;
					MinuteFileInfo minFileInfo;
					while (!minFileList.isEmpty()) {
						if (playStopped) {
							Logger.log("getFrameDataForward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
							cancelled = true;
							return;
						}
						
						minFileInfo = minFileList.first();
						if (minFileList.size() == 1) {
							isLastMinFile = true;
						}
						isEOF = false; // assume not end of min file
						if (!minFileInfo.hasFrameInfoList()) {
							retrieveFrameInfoList(camName, minFileInfo);
						}
	
						if (startFrameInfo == null) {
							startFrameInfo = minFileInfo.getFrameInfo(0); // first frame in file
						}
	
						while (!isEOF) {
							if (playStopped) {
								Logger.log("getFrameDataForward: currentTask is cancelled. Thread: " + Thread.currentThread().getId());
								cancelled = true;
								return;
							}
							// Uses the same packet sizing as export: at most NUM_PLAYBACK_FRAMES
							// frames, or up to the file's last frame.
							endFrameInfo = minFileInfo.getFrameInfo(minFileInfo.getFrameCount() - 1);
							if (startFrameInfo.getIndexNumber() + NUM_PLAYBACK_FRAMES < minFileInfo.getFrameCount()) {
								endFrameInfo = minFileInfo.getFrameInfo(startFrameInfo.getIndexNumber() + NUM_PLAYBACK_FRAMES - 1);
							}
							
							downloadDataPacket(camName, minFileInfo,
									startFrameInfo, endFrameInfo);
	
							startFrameInfo = endFrameInfo.getNextFrameInfo();
							if (startFrameInfo == null) {
								isEOF = true;
							}
						}
	
						// last known minute file; check whether new files were added to the current hour
						if (isLastDay && isLastHour && isLastMinFile) {
							Logger.log("last minute file, checking for new recordings");
							// compare with the number of files in the current hr dir
							files = dataProvider.listDir(camName + "/" + recDate.getDateDirName() + "/" + simpleHInfo.getHourDir());
							
							// check if camera is currently recording
							isRecording = (files.get(files.size()-1).getName().endsWith(".iqrec.tmp") || 
									files.get(files.size()-1).getName().endsWith(".iqr.tmp") || 
									files.get(files.size()-1).getName().endsWith("xxxx.iqrec") || 
									files.get(files.size()-1).getName().endsWith("xxxx.iqr"));
							
							Logger.log("Camera is recording: " + isRecording + ". New file count: " + files.size() + ", current file count: " + minFileCount);
							// For example, with 5 known files and 6 listed while recording, only
							// the open file is new. The camera is asked to close it when
							// credentials exist, and the hour is listed again so the closed file
							// appears. With two or more new entries, or more files while not
							// recording, the same listing is rebuilt without the open file.
							if (isRecording && files.size() - minFileCount == 1) {
								if (camUsername != null && camPassword != null) {
									closeCurrentRecording(camInfo);
								}
								hInfo = getHourInfo(camName, recDate.getDateDirName(), simpleHInfo);
								minFileList = hInfo.getMinFileList();
								minFileCount = minFileList.size();
							} else if ((isRecording && files.size() - minFileCount > 1) ||
									   (!isRecording && files.size() > minFileCount)) {
								hInfo = getHourInfo(files, camName, recDate.getDateDirName(), simpleHInfo);
								minFileList = hInfo.getMinFileList();
								minFileCount = minFileList.size();
							}
						}

						// Continues after the file just played, in the possibly rebuilt list, so
						// newly found later files are played next. Locating that spot relies on
						// the MinuteFileInfo ordering.
						minFileList = minFileList.tailSet(minFileInfo, false); // get files to the right of minFileInfo
					}
					if (minFileList.isEmpty() && isLastDay && isLastHour && isLastMinFile) {
						Logger.log("no more recordings were found.");
					}
					
					recHours = recHours.tailSet(hour, false); // get all hours to the right of currentHour
				}
				
				// The next date is taken whole: the flags are cleared and hour 0 makes the tailSet
				// keep every hour.
				isLastHour = false;
				isLastMinFile = false;
				hour = 0;
				// go on to next day
				recDates = recDates.tailSet(recDate, false);
			}
			// A stopped task returns earlier, so reaching this point means the walk ended
			// normally.
			if (!cancelled) {
				Logger.log("DataDelegator: no more recordings were found.");
				noMoreRec = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			endOnReadError("getFrameDataForward", e);
		}
	}
	
	protected boolean noMoreRecordings() {
		return noMoreRec;
	}
	
	protected boolean readFailed() {
		return readFailed;
	}
	
	// a read error ends the playback or export; the consumer tells the user
	private void endOnReadError(String task, Exception e) {
		Logger.log(task + " failed: " + e);
		// readFailed is written before the volatile noMoreRec, so a consumer that sees the end
		// already sees the failure.
		readFailed = true;
		noMoreRec = true; // let the consumer end
	}
	
	protected void closeCurrentRecording(CameraInfo camInfo) {
		// Without an address nothing is sent. Otherwise the request is sent through
		// HttpConnection.setOid with the stored credentials; a refusal is only logged, and the 500
		// ms sleep follows either way.
		String camIp = camInfo.getDnsNameOrIp();
		if (camIp != null) {
			Logger.log("Trying to close current file");
			// close current recording
			boolean closed = HttpConnection.setOid(camIp, "TR", "1.13.22", "1", camUsername, camPassword);
			if (!closed) {
				Logger.log("Cannot close the current recording.");
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public List<String> getCameras() {
		return dataProvider.getCameras();
	}
	
	public NavigableSet<RecordingDate> getRecordingDates(CameraInfo camInfo) {

		String camName = camInfo.getName();
		
		// Lists the camera directory and keeps only names that fully match the date pattern. It
		// returns null, and leaves camInfo unchanged, when the listing is null.
		List<RemoteFile> files = dataProvider.listDir(camName);
		NavigableSet<RecordingDate> recDates = null;
		Matcher matcher;
		
		if (files != null) {
			// Sorted by RecordingDate order, so headSet, tailSet, lower and higher elsewhere move
			// through dates in time order.
			recDates = new ConcurrentSkipListSet<RecordingDate>();
			for (RemoteFile file: files) {
				matcher = this.recDatePattern.matcher(file.getName());
				if (matcher.find()) {
					RecordingDate recDate = new RecordingDate(file.getName());
					recDates.add(recDate);
				}
			}
			// Stores the fresh set on camInfo, replacing whatever it held.
			camInfo.setRecordingDates(recDates);
		}
		
		return recDates;
	}
	
	/**
	 * Never returns null; a failed listing gives an empty set. Hour directory names without the
	 * DST token must be plain numbers, or parseInt throws NumberFormatException to the caller.
	 */
	public NavigableSet<Integer> getCurrentRecHours(String camera, RecordingDate recDate) {
		// get the list of hours for this day in the recording
		List<RemoteFile> files = dataProvider.listDir(camera + "/" + recDate.getDateDirName());
		ConcurrentSkipListSet<Integer> sortedRecHours = new ConcurrentSkipListSet<Integer>();
		
		if (files != null) {
			Logger.log("Found " + files.size() + " hours in " + recDate.getDateDirName());
			int dstHr = -1;
	
			// find the DST hour if any
			for (RemoteFile file: files) {
				String hrFileName = file.getName().toLowerCase();
				if (!hrFileName.contains(DST_HOUR_token)) {
					continue;
				}
				
				// rec hour is in DST
				String dstHrStr = hrFileName.substring(0, hrFileName.indexOf(DST_HOUR_token));
				dstHr = Integer.parseInt(dstHrStr) + 1;
				sortedRecHours.add(dstHr);
				recDate.setDstHr(dstHr);
				recDate.setDstHrDir(hrFileName);
				break;
			}
			// find the other hours
			for (RemoteFile file: files) {
				String hrFileName = file.getName().toLowerCase();
				int hr;
	
				if (hrFileName.contains(DST_HOUR_token)) {
					continue;
				} else {
					hr = Integer.parseInt(hrFileName);
	
					if (dstHr > 0) { // there is a DST hour
						if (hr >= dstHr) {
							hr++;
						}
					}
	
					sortedRecHours.add(hr);
					
				}
			}
			return sortedRecHours;
		}
		return sortedRecHours;
	}
	
	/**
	 * Lists the date directory only when the date has no cached hour keys, then stores the result
	 * through refreshRecHourList.
	 */
	public NavigableSet<Integer> getRecHours(String camName, RecordingDate recDate) {

		NavigableSet<Integer> recHours = recDate.getHourKeySet();
		if (recHours == null) {
			recHours = getCurrentRecHours(camName, recDate);
			// refresh recording hour list for this date
			recDate.refreshRecHourList(recHours);
		}
		return recHours;
	}
	
	/**
	 * Adds the date to camInfo's dates if missing, then fills its hour summaries and merges them
	 * into camInfo's hour table under the date directory name.
	 */
	public void getRecHoursDetails(CameraInfo camInfo, RecordingDate recDate) {

		if (!camInfo.containsRecDate(recDate)) {
			camInfo.getRecordingDates().add(recDate);
		}
		gatherHourListForDate(camInfo.getName(), recDate);

		// merge the recDate hour list into the current camInfo hour list
		camInfo.addHourInfoEntry(recDate.getDateDirName(), recDate.getRecHours());
	}
	
	private void gatherHourListForDate(String camName, RecordingDate recDate) {
		NavigableSet<Integer> recHours = getCurrentRecHours(camName, recDate);
		if (recHours == null || recHours.isEmpty()) {
			// there are no recordings in this date
			return;
		}
		// Refreshes the hour list first. A date already marked complete returns here with no
		// per-hour listing.
		recDate.refreshRecHourList(recHours);
		if (recDate.isHourListComplete()) {
			return;
		}

		Logger.log("Gathering hour list for " + recDate);
		
		// get the number of recording hours
		recHours = recDate.getRecHours().navigableKeySet();
		if (recHours == null) {
			// there are no recordings in this date?!
			// we should not be here, gatherHourListForDate() is called with valid dates
			return;
		}
		SimpleHourInfo simpleHourInfo;
		
		Logger.log("Number of hours in " + recDate + ": " + recHours.size());
		int startMin;
		String hrStr;
		for (Integer key: recHours) {
	
			// build minute file list for the hour
			simpleHourInfo = recDate.getRecHours().get(key);
			// Complete hours are skipped, except the latest hour, which is listed again every time
			// because it can still be growing.
			if (simpleHourInfo.isInfoComplete()) {
				if (key != recHours.last()) {
					// complete and not the last hour; no need to download again
					continue;
				}
			}

			// check if this hour contains dst
			hrStr = null;
			// Reverses the DST shift of getCurrentRecHours: the DST key uses the stored DST
			// directory, and higher keys use the hour one lower. In the example there, key 4 lists
			// directory 03 and key 3 lists 02dst.
			if (recDate.getDstHr() > 0 && key >= recDate.getDstHr()) {
				// key corresponds to hour dst
				if (key == recDate.getDstHr()) {
					hrStr = recDate.getDstHrDir();
				} else if (key > recDate.getDstHr()) {
					hrStr = this.getHourStr(key - 1);
				}
			} else {
				hrStr = this.getHourStr(key);
			}
			
			List<RemoteFile> minFiles = dataProvider.listDir(camName + "/" + recDate.getDateDirName() + "/" + hrStr);
			if (minFiles != null) {
				for (RemoteFile remoteFile: minFiles) {
					String fileName = remoteFile.getName().toLowerCase();
					Matcher matcher = recTimePattern.matcher(fileName);
					if (remoteFile.isDir() || !matcher.find()) {
						continue;
					}
					
					// Characters 1-2 are the first two digits after the type letter; the name was
					// lower-cased above, so 'E' and 'e' count alike.
					String startMinStr = fileName.substring(1,3); // starting minutes
					startMin = Integer.parseInt(startMinStr);
	
					IntervalInfo intervalInfo = null;
					// Quarter of the hour by start minute: 0-14 goes to interval 0, 15-29 to 1,
					// 30-44 to 2, and anything else to 3.
					if (startMin >= 0 && startMin < 15) {
						intervalInfo = simpleHourInfo.getIntervalInfo(0);	
					} else if (startMin >= 15 && startMin < 30) {
						intervalInfo = simpleHourInfo.getIntervalInfo(1);
					} else if (startMin >= 30 && startMin < 45) {
						intervalInfo = simpleHourInfo.getIntervalInfo(2);
					} else {
						intervalInfo = simpleHourInfo.getIntervalInfo(3);
					}
					
					if (fileName.startsWith("e")) {
						// event 
						
						String infoStr = String.format("%s:%s:%s",  key, startMinStr, 
										fileName.substring(5, 7));
						simpleHourInfo.addEventInfoEntry(infoStr);
						simpleHourInfo.incrementEventCount();
						intervalInfo.addEventInfoEntry(infoStr);
						intervalInfo.incrementEventCount();
	
					} else {
						simpleHourInfo.incrementPeriodicCount();
						intervalInfo.incrementPeriodicCount();
					}
				}
				
				// Hours in which no name matched, or whose directory could not be listed, are
				// removed from the date's hour map.
				if  (simpleHourInfo.getEventCount() > 0 || simpleHourInfo.periodicCount > 0) {
					simpleHourInfo.finalize();
				} else {
					// delete empty SimpleHourInfo
					recDate.getRecHours().remove(key);
				}
			} else {
				// delete empty SimpleHourInfo
				recDate.getRecHours().remove(key);
			}
		}
		// Marks the date so the next call returns after refreshing its hour list.
		recDate.setIsHourListComplete();
	}
	
	private String getHourStr(int hour) {
		// Pads to two digits to match hour directory names; for example, 7 gives "07" and 12 gives
		// "12".
		return (hour >= 10)? "" + hour : "0" + hour;
	}
	
	public HourInfo getHourInfo(String camera, String date, SimpleHourInfo simpleHourInfo) {
		List<RemoteFile> files = dataProvider.listDir(camera + "/" + date + "/" + simpleHourInfo.getHourDir());
		
		return getHourInfo(files, camera, date, simpleHourInfo);
	}
	
	/**
	 * Builds an HourInfo from an existing listing, so the live check in forward playback can reuse
	 * the listing it already made. It returns null for a null listing and skips directories and
	 * names that do not match the minute-file pattern.
	 */
	private HourInfo getHourInfo(List<RemoteFile> files, String camera, String date, SimpleHourInfo simpleHourInfo) {
		HourInfo hourInfo = null;
		MinuteFileInfo minFile;
		int eventCount;
		
		if (files != null) {
			hourInfo = new HourInfo(simpleHourInfo.getHour(), simpleHourInfo.getHourDir());
			minFile = null;
			eventCount = 0;
			for (RemoteFile file: files) {
				Matcher matcher = this.recTimePattern.matcher(file.getName());
				if (file.isDir() || !matcher.find()) {
					continue;
				}
				// The file size is cast to int, and retrieveFrameInfoList computes its tail
				// offsets from that value.
				minFile = new MinuteFileInfo(file.getName(), (int) file.size(), date, simpleHourInfo.getHour(),
						simpleHourInfo.getHourDir());
				hourInfo.addMinuteFile(minFile);
				
				if (minFile.getType() == MinuteFileInfo.RecordingType.EVENT) {
					eventCount++;
				}
			}
			hourInfo.setEventCount(eventCount);
			// Files are sorted after all are added, so lookups by position and the prev/next links
			// see time order.
			hourInfo.sortMinFiles();
		}
		return hourInfo;
	}
	
	public void retrieveFrameInfoList(String camera, MinuteFileInfo minFile) {
		// The index is read at most once per MinuteFileInfo; later calls return at once.
		if (minFile.hasFrameInfoList()) {
			return;
		}
		String fileName = minFile.getFileName();
		int fileSize = minFile.getFileSize();
		
		List<FrameInfo> indices = new ArrayList<FrameInfo>();
		try {
			// get the index length
			byte[] bytes = dataProvider.downloadFrameBytes(camera, minFile.getRawRecDate(), minFile.getHrDir(), fileName,
					fileSize - SIGNATURE_SIZE - INDEX_LEN_SIZE, 
					SIGNATURE_SIZE + INDEX_LEN_SIZE);
			int indexLen = (bytes == null) ? -1 : ByteConverter.BytesToInt(bytes, 0); // -1: not downloaded
			// The length must cover at least one 12-byte entry and fit before the tail. With a
			// file size of 10000 the limit is 10000 - 14 - 12 = 9974; a failed download gives -1
			// and fails this check.
			if (indexLen < INDEX_ENTRY_SIZE || indexLen > fileSize - SIGNATURE_SIZE - INDEX_LEN_SIZE - INDEX_ENTRY_SIZE) {
				throw new IOException("Invalid index length " + indexLen + " in " + fileName);
			}
			// read in the last frame size and all index entries
			bytes = dataProvider.downloadFrameBytes(camera, minFile.getRawRecDate(), minFile.getHrDir(), fileName,
					fileSize - SIGNATURE_SIZE - INDEX_LEN_SIZE - indexLen - INDEX_ENTRY_SIZE, 
							SIGNATURE_SIZE + INDEX_LEN_SIZE + indexLen + INDEX_ENTRY_SIZE);
			
			// A trailing remainder that does not fill a whole entry is ignored; indexLen 120 gives
			// 10 entries.
			int indexCount = indexLen / INDEX_ENTRY_SIZE;
			if (bytes == null || bytes.length < INDEX_ENTRY_SIZE + indexCount * INDEX_ENTRY_SIZE) {
				throw new IOException("Incomplete index data in " + fileName);
			}
			
			int lastFrameSize = ByteConverter.BytesToInt(bytes, 0);
			int startPos = INDEX_ENTRY_SIZE;
			int offset;
			int tempDeltaMs;
			int deltaMs = 0;
			
			// read in all the index entries to build FrameInfo objects
			FrameInfo prevFrameInfo = null;
			FrameInfo fInfo = null;
			FrameTimestamp ts;
			int eventMask;
			
			FrameTimestamp minFileStartTime = minFile.getStartTime();
			int remainMs;
			int deltaSec;
			int deltaMin;
			for (int i = 0; i < indexCount; i++) {
	
				// get the frame offset
				offset = ByteConverter.BytesToInt(bytes, startPos);
				startPos += 4;
	
				// get the deltaMs
				tempDeltaMs = ByteConverter.BytesToInt(bytes, startPos);
				startPos += 4;
				
				eventMask = ByteConverter.BytesToInt(bytes, startPos);
				startPos += 4;
				
				// Splits the entry's milliseconds since file start. For example, 75250 gives 250
				// ms, 75 s, then 1 min and 15 s, which are added field by field to the file's
				// start time.
				remainMs = tempDeltaMs % 1000;
				deltaSec = tempDeltaMs / 1000;
				deltaMin = deltaSec / 60;
				deltaSec = deltaSec % 60;
	
				ts = new FrameTimestamp(minFileStartTime.getMinute() + deltaMin,
						minFileStartTime.getSecond() + deltaSec, minFileStartTime.getMilliSec() + remainMs);
	
				// The second argument is the gap from the previous entry; the first frame gets its
				// full offset from the file start, because deltaMs starts at 0.
				fInfo = new FrameInfo(offset, tempDeltaMs - deltaMs, eventMask, i, ts);
	
				deltaMs = tempDeltaMs;
	
				indices.add(fInfo);
	
				// set the frame size for the previous frame 
				if (prevFrameInfo != null) {
					// A frame's size is the distance to the next frame's offset minus 8; downloads
					// add those 8 bytes back, so a read covers each frame's full stored length.
					prevFrameInfo.setFrameSize(fInfo.getFrameOffset() - prevFrameInfo.getFrameOffset() - 8);
					prevFrameInfo.setNextFrameInfo(fInfo);
					prevFrameInfo.setDeltaMsNext(fInfo.getDeltaMsPrev());
				}
				fInfo.setPrevFrameInfo(prevFrameInfo);
				
				prevFrameInfo = fInfo;
			}
			// indexLen is at least one entry, so fInfo is set here. The last frame has no next
			// offset, so it takes the size stored in the extra slot.
			fInfo.setFrameSize(lastFrameSize);

			minFile.setFrameInfoList(indices);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Collects minute files of recType from the start to the end position in time order. It splits
	 * the range into the start date (trimmed by hour and time), whole dates in between, and the
	 * end date (up to the end hour, then files starting no later than the end time).
	 */
	public List<MinuteFileInfo> getMinFilesInRange(MinuteFileInfo.RecordingType recType, CameraInfo camInfo, 
			PositionMarker start, PositionMarker end) {
		List<MinuteFileInfo> minFiles = new ArrayList<MinuteFileInfo>();
		
		String camName = camInfo.getName();
		
		NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
		recDates = recDates.subSet(start.getRecDate(), true, end.getRecDate(), true);
		
		MinuteFileInfo minFile;
		HourInfo hInfo;
		
		// The start date is handled here only when it has a recording directory. It is then
		// removed, so when start and end share a date the end is enforced only through isAfterEnd
		// below.
		if (!recDates.isEmpty() && recDates.first().compareTo(start.getRecDate()) == 0) {
			// first recDate is the same as start.getRecDate(); check first with the hours
			RecordingDate firstRecDate = recDates.first();
			recDates = recDates.tailSet(firstRecDate, false);
			
			NavigableSet<Integer> recHours = getCurrentRecHours(camName, firstRecDate);
			this.getRecHoursDetails(camInfo, firstRecDate);
			recHours = recHours.tailSet(start.getHour(), true);
			if (recHours.size() > 0) {
				int firstHour = recHours.first();
				
				if (firstHour == start.getHour()) { // same as firstRecDate
					recHours = recHours.tailSet(firstHour, false); // get rest of recHours

					hInfo = getHourInfo(camName, firstRecDate.getDateDirName(), firstRecDate.getSimpleHourInfo(firstHour));
					// In the start hour it begins at the file containing the start minute and
					// second and follows the next-file links until a file starts after the end.
					minFile = hInfo.getMinuteFile(start.getTimestamp().getMinute(), start.getTimestamp().getSecond());
					if (minFile != null && !isAfterEnd(minFile, end)) {
						if (minFile.getType() == recType) {
							minFiles.add(minFile);
						}
						minFile = minFile.getNextMinFile();
						while (minFile != null && !isAfterEnd(minFile, end)) {
							if (minFile.getType() == recType) {
								minFiles.add(minFile);
							}
							minFile = minFile.getNextMinFile();
						}
					}
				}
				for (int hr: recHours) {
					hInfo = getHourInfo(camName, firstRecDate.getDateDirName(), firstRecDate.getSimpleHourInfo(hr));
					for (int i = 0; i < hInfo.getMinFileCount(); i++) {
						minFile = hInfo.getMinuteFile(i);
						if (isAfterEnd(minFile, end)) {
							// isAfterEnd is true only on the end date, so on other dates every
							// hour is taken in full.
							break; // the range ends on this date
						}
						if (minFile.getType() == recType) {
							minFiles.add(minFile);
						}
					}
				}
			}
		}
		
		RecordingDate lastRecDate = null;
		try {
			// last() on an empty set throws NoSuchElementException; that is how an empty range is
			// detected here.
			lastRecDate = recDates.last();
		} catch (Exception e) {
			lastRecDate = null; //recDates is empty
		}
		
		// The end date is split off only when it has a recording directory; otherwise every
		// remaining date is taken in full.
		if (lastRecDate != null && lastRecDate.compareTo(end.getRecDate()) == 0) {
			// get the last recDate separately
			lastRecDate = recDates.last();
			recDates = recDates.headSet(lastRecDate, false);
		} else {
			lastRecDate = null; // no recordings on the end date; the loop below takes all dates
		}
		
		NavigableSet<Integer> recHours;
		boolean hasRecInRecDate;
		
		for (RecordingDate recDate: recDates) {
			recHours = getRecHours(camName, recDate);
			hasRecInRecDate = false;
			for (int hr: recHours) {
				hInfo = getHourInfo(camName, recDate.getDateDirName(), recDate.getSimpleHourInfo(hr));
				for (int i = 0; i < hInfo.getMinFileCount(); i++) {
					minFile = hInfo.getMinuteFile(i);
					
					if (minFile.getType() == recType) {
						hasRecInRecDate = true;
						minFiles.add(minFile);
					}
				}
			}
			// Hour summaries are refreshed only for dates that gave at least one file of the
			// requested type.
			if (hasRecInRecDate) {
				this.getRecHoursDetails(camInfo, recDate);
			}
		}

		if (lastRecDate != null) {
			// check recHours in lastRecDate up to the end position
			NavigableSet<Integer> origRecHours = getRecHours(camName, lastRecDate);

			// On the end date, hours up to the end hour are kept; when the end hour itself exists,
			// it is split off and cut by time below.
			recHours = origRecHours.headSet(end.getHour(), true);
			boolean hasRecInLastDate = false;
			
			if (recHours.size() > 0) {
				Integer lastHour = null;
				try {
					lastHour = recHours.last();
				} catch (Exception e) {
					lastHour = null; // all hours are greater than end.getHour()
				}

				if (lastHour != null && lastHour == end.getHour()) {
					// get the rest of the hours to the left
					recHours = recHours.headSet(lastHour, false);
				}
				for (int hr: recHours) {
					hInfo = getHourInfo(camName, lastRecDate.getDateDirName(), lastRecDate.getSimpleHourInfo(hr));
					for (int i = 0; i < hInfo.getMinFileCount(); i++) {
						minFile = hInfo.getMinuteFile(i);
						if (minFile.getType() == recType) {
							hasRecInLastDate = true;
							minFiles.add(minFile);
						}
					}
				}
				//find the position in lastHour
				if (lastHour != null && lastHour == end.getHour()) {
					hInfo = getHourInfo(camName, lastRecDate.getDateDirName(), lastRecDate.getSimpleHourInfo(lastHour));
					minFile = hInfo.getMinuteFile(0);
					// Takes end-hour files that start at or before the end time, following
					// next-file links from the first file; a file starting exactly at the end time
					// is included.
					while (minFile != null && minFile.getStartTime().compareTo(end.getTimestamp()) <= 0) {
						if (minFile.getType() == recType) {
							minFiles.add(minFile);
							hasRecInLastDate = true;
						}
						minFile = minFile.getNextMinFile();
					}
				}
			}
			if (hasRecInLastDate) {
				this.getRecHoursDetails(camInfo, lastRecDate);
			}
		}
		return minFiles;
	}
	
	// true if the minute file starts after the end position
	private boolean isAfterEnd(MinuteFileInfo minFile, PositionMarker end) {
		// Files in any date directory other than the end date's are never after the end. With an
		// end of 14:20:00, a file in hour 14 starting at 25 minutes is after it, and one in hour
		// 13 is not.
		return minFile.getRawRecDate().equalsIgnoreCase(end.getRecDate().getDateDirName()) && (minFile.getHour() > end.getHour() ||
				(minFile.getHour() == end.getHour() && minFile.getStartTime().compareTo(end.getTimestamp()) > 0));
	}
	
	public FrameDataPacket getFrameBytes(String camera, MinuteFileInfo minFile, int frameIndex) {
		// Drops queued packets from a running playback before answering a single-frame request.
		dataBucket.clear();
		
		FrameInfo fInfo;
		FrameDataPacket data = null;
		
		if (!minFile.hasFrameInfoList()) {
			retrieveFrameInfoList(camera, minFile);
		}
		
		// An index past the last frame gives null without any download.
		if (frameIndex >= minFile.getFrameCount()) {
			return null;
		}
		
			fInfo = minFile.getFrameInfo(frameIndex);
		
		try {
			// Reads the frame plus its 8 extra bytes from SIGNATURE_SIZE past the frame's offset;
			// the packet's start and end index are the same frame.
			int numBytesToGet = fInfo.getFrameSize() + 8;
			byte[] bytes = dataProvider.downloadFrameBytes(camera, minFile.getRawRecDate(), minFile.getHrDir(), minFile.getFileName(), 
					SIGNATURE_SIZE + fInfo.getFrameOffset(), numBytesToGet);
			
			data = new FrameDataPacket(numBytesToGet, bytes, fInfo.getIndexNumber(),
					fInfo.getIndexNumber(), minFile);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns the frame just before the current position. It steps back across the previous file,
	 * then the nearest earlier hour on the same date, then the last hour of the nearest earlier
	 * date, and returns null when none exists.
	 */
	public FrameDataPacket getFrameDataBefore(CameraInfo camInfo, 
			MinuteFileInfo currentFrameMinFile, PositionMarker currentPos) {
		dataBucket.clear();
		
		RecordingDate date = currentPos.getRecDate();
		int hour = currentPos.getHour();
		int minute = currentPos.getTimestamp().getMinute();
		int second = currentPos.getTimestamp().getSecond();
		int millisec = currentPos.getTimestamp().getMilliSec();
		
		FrameDataPacket data = null;
		MinuteFileInfo minFile = null;
		HourInfo hInfo = null;
		
		String camName = camInfo.getName();
		
		// Without a current file, the file is found from the position's date, hour, minute and
		// second; if none contains them, null is returned.
		if (currentFrameMinFile == null) {
			// must be at start of the playlist
			SimpleHourInfo simpleHInfo = date.getSimpleHourInfo(hour);
			
			// download the hour info from the camera
			hInfo = getHourInfo(camName, date.getDateDirName(), simpleHInfo);
			
			minFile = hInfo.getMinuteFile(minute, second);
		} else {
			minFile = currentFrameMinFile;
		}
		
		if (minFile != null) {
			if (!minFile.hasFrameInfoList()) {
				retrieveFrameInfoList(camName, minFile);
			}
			FrameInfo fInfo = minFile.getFrameInfo(minute, second, millisec);
			if (fInfo != null) {
				fInfo = fInfo.getPrevFrameInfo();
			}
			// fInfo is null here either because no frame matches the position or because the
			// current frame is its file's first.
			if (fInfo == null) {
				// go to previous minute file
				minFile = minFile.getPrevMinFile();
				if (minFile == null) {
					Logger.log("no more previous minute files, going to previous hour");
					NavigableSet<Integer> recHours;
					recHours = getCurrentRecHours(camName, date);
					// The nearest earlier recorded hour on the same date, or null when none
					// exists.
					Integer prevHour = recHours.lower(hour);
					if (prevHour == null) {
						// there are no additional hours to the left
						// get new recording dates to the left of date
						Logger.log("no more previous hours, going to previous date");
						NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
						RecordingDate prevDate = recDates.lower(date);
						if (prevDate != null) {
							date = prevDate;
							this.getRecHoursDetails(camInfo, date);
							recHours = getCurrentRecHours(camName, date);
							try {
								// last() on an empty hour set throws; the exception is ignored,
								// prevHour stays null, and nothing is returned.
								prevHour = recHours.last();
							} catch (Exception e) {
							}
						}
					}
					if (prevHour != null) {
						hInfo = getHourInfo(camName, date.getDateDirName(), date.getSimpleHourInfo(prevHour));
						// Takes the last file of the previous hour, and below, its last frame.
						minFile = hInfo.getMinuteFile(hInfo.getMinFileCount() - 1);
					}
				}
				if (minFile != null) {
					if (!minFile.hasFrameInfoList()) {
						retrieveFrameInfoList(camName, minFile);
					}
					fInfo = minFile.getFrameInfo(minFile.getFrameCount() - 1);
				}
			}
			if (fInfo != null) {
				// Refreshes the hour summaries of the date the returned frame belongs to, which
				// may differ from the starting date.
				date = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
				if (date != null) {
					this.getRecHoursDetails(camInfo, date);
				}
				data = downloadOneFrame(camName, fInfo, minFile);
			}
		}
		return data;
	}
	
	/**
	 * Mirror of getFrameDataBefore: returns the frame just after the current position, stepping
	 * forward across the next file, the next recorded hour and the first hour of the next date.
	 */
	public FrameDataPacket getFrameDataAfter(CameraInfo camInfo, 
			MinuteFileInfo currentFrameMinFile, PositionMarker currentPos) {
		dataBucket.clear();
		String camName = camInfo.getName();
		
		RecordingDate date = currentPos.getRecDate();
		int hour = currentPos.getHour();
		int minute = currentPos.getTimestamp().getMinute();
		int second = currentPos.getTimestamp().getSecond();
		int millisec = currentPos.getTimestamp().getMilliSec();
		
		HourInfo hInfo = null;
		MinuteFileInfo minFile = null;
		
		if (currentFrameMinFile == null) {
			SimpleHourInfo simpleHInfo = date.getSimpleHourInfo(hour);
			
			// download the hour info from the camera
			hInfo = getHourInfo(camName, date.getDateDirName(), simpleHInfo);
			
			minFile = hInfo.getMinuteFile(minute, second);
		} else {
			Logger.log("currentFrameMinFile: " + currentFrameMinFile);
			minFile = currentFrameMinFile;
		}
		
		FrameInfo fInfo = null;
		if (minFile != null) {
			if (!minFile.hasFrameInfoList()) {
				retrieveFrameInfoList(camName, minFile);
			}
			fInfo = minFile.getFrameInfo(minute, second, millisec);
			if (fInfo != null) {
				fInfo = fInfo.getNextFrameInfo();
			}
			if (fInfo == null) {
				// go to next min file
				minFile = minFile.getNextMinFile();
				if (minFile == null) {
					Logger.log("no more minute files, going to next hour");
					NavigableSet<Integer> recHours;
					recHours = getCurrentRecHours(camName, date);
					Integer nextHour = recHours.higher(hour);
					if (nextHour == null) {
						// there are no additional hours to the right
						// get new recording dates to the right of date
						Logger.log("no more hours, going to next date");
						NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
						RecordingDate nextDate = recDates.higher(date);
						if (nextDate != null) {
							date = nextDate;
							this.getRecHoursDetails(camInfo, date);
							recHours = getCurrentRecHours(camName, date);
							try {
								// first() on an empty hour set throws; the exception is ignored
								// and nextHour stays null.
								nextHour = recHours.first();
							} catch (Exception e) {
								//empty recHours
							}
						}
					}
					if (nextHour != null) {
						hInfo = getHourInfo(camName, date.getDateDirName(), date.getSimpleHourInfo(nextHour));
						minFile = hInfo.getMinuteFile(0);
					}
				}
				if (minFile != null) {
					if (!minFile.hasFrameInfoList()) {
						retrieveFrameInfoList(camName, minFile);
					}
					fInfo = minFile.getFrameInfo(0);
				}
			}
		}
		
		FrameDataPacket data = null;
		if (fInfo != null) {
			date = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
			if (date != null) {
				this.getRecHoursDetails(camInfo, date);
			}
			data = downloadOneFrame(camName, fInfo, minFile);
		}
		return data;
	}
	
	/**
	 * Returns the first frame at or after the position. In the target date and hour it uses the
	 * file containing the minute and second; in any later hour or date it uses the first file's
	 * first frame.
	 */
	public FrameDataPacket getFrameDataAt(CameraInfo camInfo, PositionMarker position) {
		dataBucket.clear();
		
		RecordingDate targetDate = position.getRecDate();
		int targetHour = position.getHour();
		int targetMin = position.getTimestamp().getMinute();
		int targetSec = position.getTimestamp().getSecond();

		String camName = camInfo.getName();
		
		NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
		
		if (recDates == null) {
			return null;
		}
		recDates = recDates.tailSet(targetDate, true); // get all dates from targetDate
		if (recDates == null) {
			return null;
		}
		MinuteFileInfo minFile = null;
		FrameInfo fInfo = null;
		
		RecordingDate recDate = null;
		
		// Tries dates from the target date onward until one gives a minute file; dates without
		// recordings are passed over.
		while (! recDates.isEmpty() && minFile == null) {
			recDate = recDates.first();

			NavigableSet<Integer> recHours = getCurrentRecHours(camName, recDate);
			this.getRecHoursDetails(camInfo, recDate);

			// A later date with recordings ignores the target hour and uses its first recorded
			// hour.
			if (recDate.compareTo(targetDate) != 0 && !recHours.isEmpty()) { 
				// recDate is not the same as targetDate, and there are recordings in it
				// ignore specified hour; get the first hour
				Integer recHour = recHours.first();

				HourInfo hInfo = getHourInfo(camName, recDate.getDateDirName(), 
						recDate.getSimpleHourInfo(recHour));
				minFile = hInfo.getMinuteFile(0); // get first minute file
				if (minFile != null) {
					if (!minFile.hasFrameInfoList()) {
						retrieveFrameInfoList(camName, minFile);
					}
					fInfo = minFile.getFrameInfo(0);
				}
			} else {
				// On the target date, only hours from the target hour onward are tried.
				recHours = recHours.tailSet(targetHour, true);
				while (!recHours.isEmpty() && minFile == null) {
					Integer recHour = recHours.first();
					
					// get the min files and check to see which one contains the position
					HourInfo hInfo = getHourInfo(camName, recDate.getDateDirName(), recDate.getSimpleHourInfo(recHour));

					if (recHour == targetHour) {
						minFile = hInfo.getMinuteFile(targetMin, targetSec);
						if (minFile != null) {
							if (!minFile.hasFrameInfoList()) {
								retrieveFrameInfoList(camName, minFile);
							}
							fInfo = minFile.getFrameInfo(targetMin, targetSec);
							// When no frame matches the minute and second, the file's first frame
							// is used.
							if (fInfo == null) {
								fInfo = minFile.getFrameInfo(0);
							}
						}
					} else {
						minFile = hInfo.getMinuteFile(0);
						if (minFile != null) {
							if (!minFile.hasFrameInfoList()) {
								retrieveFrameInfoList(camName, minFile);
							}
							fInfo = minFile.getFrameInfo(0);
						}
					}
					
					if (minFile == null) {
						// no min file for the position, get the next recHour
						// get all hours to the right of recHour
						recHours = recHours.tailSet(recHour, false);
						if (recHours != null && !recHours.isEmpty()) {
							recHour = recHours.first();
						}
					}
				}
			}
			// get all recDates to the right of recDate
			recDates = recDates.tailSet(recDate, false);
		}
		
		FrameDataPacket data = null;
		if (fInfo != null) {
			data = downloadOneFrame(camName, fInfo, minFile);
		}
		return data;
	}
	
	private FrameDataPacket downloadOneFrame(String camera, FrameInfo fInfo, MinuteFileInfo minFile) {
		FrameDataPacket data = null;
		try {
			// Same read as getFrameBytes. Any exception is printed, and null is returned.
			int numBytesToGet = fInfo.getFrameSize() + 8;
			byte[] bytes = dataProvider.downloadFrameBytes(camera, minFile.getRawRecDate(), minFile.getHrDir(), minFile.getFileName(), 
					SIGNATURE_SIZE + fInfo.getFrameOffset(), numBytesToGet);

			data = new FrameDataPacket(numBytesToGet, bytes, fInfo.getIndexNumber(),
					fInfo.getIndexNumber(), minFile);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public void stopGetFrameData() {
		// The flag is set first, so every worker loop returns at its next check even if the cancel
		// below finds the task already finished.
		playStopped = true;
		
		if (currentTask != null) {
			// cancel(true) interrupts the worker, for example when it is blocked in put on a full
			// queue.
			boolean cancelled = currentTask.cancel(true);
			Logger.log("DataDelegator: data retrieval cancelled. Result of cancellation: " + cancelled);
			// a cancelled task is done at once; the task thread is free once an empty task after it has run
			Future<?> taskEnd = executor.isShutdown() ? currentTask : executor.submit(new Runnable() { public void run() {} });
			// Polls every 100 ms until the worker has let go; interrupts of this thread are
			// ignored.
			while (!taskEnd.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		// empty the bucket
		while (!dataBucket.isEmpty()) {
			dataBucket.clear();
			Logger.log("DataDelegator.StopGetFrameData: bucket cleared.");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Finds the event minute file before the current one, or before the current position, and
	 * queues that whole file as one packet; noMoreRec is set when none is found.
	 */
	private void getEventDataBackward(CameraInfo camInfo, MinuteFileInfo currentEventMinFile, PositionMarker currentPos) {
		dataBucket.clear();
		
		int fromTimeMin = currentPos.getTimestamp().getMinute();
		int fromTimeSec = currentPos.getTimestamp().getSecond();
		
		RecordingDate recDate = null;

		String camName = camInfo.getName();
		MinuteFileInfo minFile = null;
		HourInfo hInfo;
		RecordingDate currentEventDate;
		int currentEventHour;
		
		NavigableSet<Integer> recHours;
		
		currentEventDate = currentPos.getRecDate();
		currentEventHour = currentPos.getHour();
		
		boolean cancelled = false;
		
		if (currentEventMinFile != null){
			// get the previous event
			minFile = currentEventMinFile;
			// First follows the previous-file links from the current event file to the nearest
			// earlier file of type EVENT.
			do {
				minFile = minFile.getPrevMinFile();
			} while (!playStopped && minFile != null && minFile.getType() != MinuteFileInfo.RecordingType.EVENT);
			
			// With no earlier event in the links, the search below starts from the current event
			// file's own date and hour.
			if (minFile == null) {
				// no more previous event in current hour
				currentEventHour = currentEventMinFile.getHour();
				currentEventDate = camInfo.getRecDateFromRawDateStr(currentEventMinFile.getRawRecDate());
			} else {
				Logger.log("Has previous file");
				recDate = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
			}
		}
		
		if (minFile == null) {
			// get all days to the left of targetDate
			NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
			
			// Dates up to and including the current event date, searched newest first through
			// lower().
			recDates = recDates.headSet(currentEventDate, true); // get all dates including currentPos
			
			Integer recHour;
			
			try {
				recDate = recDates.last();
			} catch (Exception e) {
				recDate = null; //no recDates
			}
			
			while (recDate != null && minFile == null) {
				if (playStopped) 
				{
					cancelled = true;
					return;
				}
				
				this.getRecHoursDetails(camInfo, recDate);
				
				recHours = getCurrentRecHours(camName, recDate);
				
				// Only on the current event date are the hours cut at the current event hour.
				if (recDate.compareTo(currentEventDate) == 0) {
					recHours = recHours.headSet(currentEventHour, true);
				}

				// get the latest hour
				try {
					recHour = recHours.last();
				} catch (Exception e) {
					recHour = null; // recHours is empty
				}
				
				while (recHour != null && minFile == null) {
					if (playStopped) 
					{
						cancelled = true;
						return;
					}
					
					// Without a current event file, hours not after the current event hour are
					// searched. In the current date and hour, only events before the position's
					// minute and second count; in other hours the last event is taken.
					if (currentEventMinFile == null && recHour <= currentEventHour) {
						// get the last event file
						hInfo = getHourInfo(camName, recDate.getDateDirName(),
								recDate.getSimpleHourInfo(recHour));
						if (hInfo != null) {
							if (recHour == currentEventHour && recDate.compareTo(currentEventDate) == 0) {
								// look only before the specified min and sec
								minFile = hInfo.getEventMinFileBefore(fromTimeMin, fromTimeSec);
							} else {
								minFile = hInfo.getNthEventMinFile(hInfo.getEventCount());
							}
						}
							
					} else if (currentEventMinFile != null && (recDate.compareTo(currentEventDate) < 0 
							|| (recDate.compareTo(currentEventDate) == 0 && recHour < currentEventHour))) {
						
						hInfo = getHourInfo(camName, recDate.getDateDirName(),
								recDate.getSimpleHourInfo(recHour));
						if (hInfo != null) {
							// get the last event min file in the hour
							minFile = hInfo.getNthEventMinFile(hInfo.getEventCount());
						}
					}
					
					// get the previous recHour
					recHour = recHours.lower(recHour);
				} // done getting event min file in this hour
				
				// get the previous recDate
				recDate = recDates.lower(recDate);
			}
		}
		if (playStopped) 
		{
			cancelled = true;
			return;
		}
		
		if (minFile != null) {
			Logger.log("Found event minute file: " + minFile);
			if (!minFile.hasFrameInfoList()) {
				retrieveFrameInfoList(camName, minFile);
			}
			
			Logger.log("*****Starting getEventDataBackward");
			// The whole event file goes out as one packet, from frame 0 to its last frame.
			downloadDataPacket(camName, minFile, 
					minFile.getFrameInfo(0), minFile.getFrameInfo(minFile.getFrameCount() - 1));
			
			// update the rec info
			recDate = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
			if (recDate != null) {
				this.getRecHoursDetails(camInfo, recDate);
			}
		} else if (!cancelled) {
			noMoreRec = true;
		}
	}
	
				
	/**
	 * Mirror of getEventDataBackward: finds the next event minute file after the current one, or
	 * after the current position, and queues it whole; noMoreRec is set when none is found.
	 */
	private void getEventDataForward(CameraInfo camInfo, MinuteFileInfo currentEventMinFile, PositionMarker currentPos) {
		dataBucket.clear();
		
		Logger.log("****getEventDataForward. currentEventMinFile="+ currentEventMinFile);
		
		int fromTimeMin = currentPos.getTimestamp().getMinute();
		int fromTimeSec = currentPos.getTimestamp().getSecond();
		
		RecordingDate recDate = null;

		String camName = camInfo.getName();
		MinuteFileInfo minFile = null;
		HourInfo hInfo;
		RecordingDate currentEventDate;
		int currentEventHour;
		
		NavigableSet<Integer> recHours;
		
		currentEventDate = currentPos.getRecDate();
		currentEventHour = currentPos.getHour();
		
		boolean cancelled = false;
		
		if (currentEventMinFile != null){
			// get the next event
			minFile = currentEventMinFile;
			do {
				minFile = minFile.getNextMinFile();
			} while (!playStopped && minFile != null && minFile.getType() != MinuteFileInfo.RecordingType.EVENT);
			
			if (minFile == null) {
				// no more next event in current hour
				currentEventHour = currentEventMinFile.getHour();
				currentEventDate = camInfo.getRecDateFromRawDateStr(currentEventMinFile.getRawRecDate());
			} else {
				recDate = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
			}
		}
		
		if (minFile == null) {
			// get all days to the right of targetDate
			NavigableSet<RecordingDate> recDates = getRecordingDates(camInfo);
			
			Integer recHour;
			
			try {
				recDate = recDates.first();
			} catch (Exception e) {
				recDate = null; //no recDates
			}
			
			while (recDate != null && minFile == null) {
				if (playStopped) 
				{
					cancelled = true;
					return;
				}
				
				this.getRecHoursDetails(camInfo, recDate);
				
				
				// Dates before the current event date are passed over, because the walk starts
				// from the first date of all.
				if (recDate.compareTo(currentEventDate) >= 0) {
					recHours = getCurrentRecHours(camName, recDate);
					
					if (recDate.compareTo(currentEventDate) == 0) {
						recHours = recHours.tailSet(currentEventHour, true);
					}
				
					// get the earliest recHour
					try {
						recHour = recHours.first();
					} catch (Exception e) {
						recHour = null; // recHours is empty
					}
					
					while (recHour != null && minFile == null) {
						if (playStopped) 
						{
							cancelled = true;
							return;
						}
						
						// Without a current event file, hours not before the current event hour
						// are searched. In the current date and hour only events after the
						// position count; elsewhere the first event is taken.
						if (currentEventMinFile == null && recHour >= currentEventHour) {
							// get the first event file
							if (recDate != null) {
								this.getRecHoursDetails(camInfo, recDate);
							}
							hInfo = getHourInfo(camName, recDate.getDateDirName(),
									recDate.getSimpleHourInfo(recHour));
							if (hInfo != null) {
								if (recHour == currentEventHour && recDate.compareTo(currentEventDate) == 0) {
									// look only after the specified min and sec
									minFile = hInfo.getEventMinFileAfter(fromTimeMin, fromTimeSec);
								} else {
									minFile = hInfo.getNthEventMinFile(1); // get 1st event min file
								}
							}
								
						} else if (currentEventMinFile != null && (recDate.compareTo(currentEventDate) > 0 
								|| (recDate.compareTo(currentEventDate) == 0 && recHour > currentEventHour))) {
							
							hInfo = getHourInfo(camName, recDate.getDateDirName(),
									recDate.getSimpleHourInfo(recHour));
							if (hInfo != null) {
								minFile = hInfo.getNthEventMinFile(1); // get 1st event min file
							}
						}
						
						// get next recHour
						recHour = recHours.higher(recHour);
					} // done getting event min file in this hour
				}
				
				// get the next recDate
				recDate = recDates.higher(recDate);
			}
		}
		if (playStopped) 
		{
			cancelled = true;
			return;
		}
		
		Logger.log("getEventDataForward Found event minute file: " + (minFile == null? "no" : "yes"));
		if (minFile != null) {
			Logger.log("Found event minute file: " + minFile.getFileName());
			if (!minFile.hasFrameInfoList()) {
				retrieveFrameInfoList(camName, minFile);
			}
			
			downloadDataPacket(camName, minFile, 
					minFile.getFrameInfo(0), minFile.getFrameInfo(minFile.getFrameCount() - 1));
			
			// update the rec info
			recDate = camInfo.getRecDateFromRawDateStr(minFile.getRawRecDate());
			if (recDate != null) {
				this.getRecHoursDetails(camInfo, recDate);
			}
		} else if (!cancelled) {
			noMoreRec = true;
		}
		Logger.log("*******getEventDataForward Done.");
	}
	
	/**
	 * Downloads frames start through end in one range read and queues them as one packet; it
	 * blocks in addPacket while the queue is full.
	 */
	private void downloadDataPacket(String camera, MinuteFileInfo minFile, 
			FrameInfo startFrameInfo, FrameInfo endFrameInfo) {
		try {
			FrameDataPacket data = null;
			int offset = startFrameInfo.getFrameOffset();
			int numBytesToGet = 0;
			
			FrameInfo fInfo = startFrameInfo;
			// The byte count adds each frame's size plus 8 by following next links, so the frames
			// must lie back to back in index order. For example, sizes 1000 and 1200 give 2216
			// bytes.
			for (int i = startFrameInfo.getIndexNumber(); i <= endFrameInfo.getIndexNumber(); i++) {
				numBytesToGet += fInfo.getFrameSize() + 8;
				fInfo = fInfo.getNextFrameInfo();
			}
			byte[] bytes = dataProvider.downloadFrameBytes(camera, minFile.getRawRecDate(), minFile.getHrDir(), minFile.getFileName(), 
					SIGNATURE_SIZE + offset, numBytesToGet);
			
			data = new FrameDataPacket(numBytesToGet, bytes, startFrameInfo.getIndexNumber(),
					endFrameInfo.getIndexNumber(), minFile);
			addPacket(data);
		} catch (Exception e) {
			// On failure only the stack trace is printed and nothing is queued; the calling loop
			// goes on with the next range.
			e.printStackTrace();
		}
	}
	
	public List<RemoteFile> listDir(String path) {
		return dataProvider.listDir(path);
	}
}
