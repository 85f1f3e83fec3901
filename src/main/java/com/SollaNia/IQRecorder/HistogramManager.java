/*
 * Draws and drives a JFreeChart bar histogram of one camera's recordings for its selected date.
 * Zoomed out it shows one bar pair per hour; zoomed in it shows one pair per quarter hour over
 * three hours. Each pair is an event-count bar and a fixed-height bar marking periodic recordings.
 * updateHistogram is the entry point: it stores the camera, date and latest-hour counts that
 * needUpdate later compares to skip redundant redraws, then renderChart replaces the whole chart
 * and renderer and updateCurrentFrameMarker places the playback line. Mouse handlers map a click
 * or hover through the axes and a cached data area to an hour and event index, then fetch minute
 * files through the DataDelegator. Right-clicks open a popup whose items call actionPerformed
 * using the stored zoomHour, so updateHistogram must have run before any mouse handler.
 */
package com.SollaNia.IQRecorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class HistogramManager implements ActionListener {
	
	/**
	 * Action commands that route the two popup items to the two branches of actionPerformed.
	 */
	private static final String ZOOM_IN = "ZOOM_IN";
	private static final String ZOOM_OUT = "ZOOM_OUT";
	
	private ChartPanel chartPanel;
	private DataDelegator dataDelegator;
	
	private ValueMarker currentFrameMarker;
	/**
	 * Time of the last drawn marker position, written by calculateMarkerValue; used both to skip
	 * unchanged positions and as the marker label.
	 */
	private int markerHour;
	private int markerMin;
	private int markerSec;
	/**
	 * Camera and date the current chart was drawn for; set only by updateHistogram and compared by
	 * needUpdate.
	 */
	private RecordingDate currentDate;
	private CameraInfo currentCamera;
	
	/**
	 * Cached data area of the rendered plot, used to map mouse pixels to axis values; nulled on
	 * zoom so calculateSelectedPoint reads it again.
	 */
	private Rectangle2D plotArea; 
	/**
	 * Kept so the previous highlight box can be removed from the renderer before a new one is
	 * added.
	 */
	private XYBoxAnnotation annotation;
	/**
	 * Renderer of the chart now shown; replaced on every renderChart, which drops any annotation
	 * added to the old one.
	 */
	private ClusteredXYBarRenderer renderer;
	/**
	 * Hour and event index of the last highlight, used to skip drawing the same box twice.
	 */
	private int highlightedHour;
	private int highlightedEvent;
	/**
	 * Middle hour of the zoomed window, set by a right-click before zooming in or by
	 * updateHistogram while zoomed.
	 */
	private int zoomHour;
	private boolean isZoomedIn;
	
	private JMenuItem zoomInMenu;
	private JMenuItem zoomOutMenu;
	private JPopupMenu zoomMenu;
	/**
	 * Alpha 60 of 255 keeps the bar visible under the highlight box.
	 */
	private final Paint transpBlue = new Color(0, 0, 255, 60);
	/**
	 * Snapshot taken by updateHistogram of the hour count and of the last hour's event and
	 * periodic counts; needUpdate redraws when any of them changes.
	 */
	private int hourCount;
	private int latestHourEventCount;
	private int latestHourPeriodicCount;
	public HistogramManager(ChartPanel theChartPanel, DataDelegator dataBroker) {
		this.chartPanel = theChartPanel; 
		// Tooltips appear after 200 ms and stay for 30 s, long enough to read the event text set
		// by chartPanel_chartMouseMoved.
		chartPanel.setInitialDelay(200);
		chartPanel.setDismissDelay(30000);
		chartPanel.setPopupMenu(null); // the zoom menu is shown on the click, with the hour clicked
		// Also fills zoomInMenu and zoomOutMenu, which chartPanelRightMouseClicked toggles.
		zoomMenu = createZoomMenu(this);
		this.dataDelegator = dataBroker;
	}
	
	
	/**
	 * @param camInfo
	 * @param position
	 * @return true if the histogram needs an update
	 */
	public boolean needUpdate(CameraInfo camInfo, PositionMarker position) {
		// Defaults to redraw; false only in the two matching cases below.
		boolean shouldUpdate = true;
		if(!isZoomedIn) {
			
			// Zoomed out, skip only when camera name (ignoring case) and date match the drawn
			// chart and neither the number of recorded hours nor the last hour's event and
			// periodic counts have changed.
			if(currentCamera != null && currentCamera.getName().equalsIgnoreCase(camInfo.getName()) && 
					currentDate != null &&	currentDate.compareTo(position.getRecDate()) == 0) {
				RecordingDate recDate = position.getRecDate();
				if(recDate != null) {
					NavigableMap<Integer, SimpleHourInfo> recHours = recDate.getRecHours();
					if(recHours != null) {
						if(hourCount == recHours.size()
								&& recHours.lastEntry() != null
								&& latestHourEventCount == recHours.lastEntry().getValue().eventCount
								&& latestHourPeriodicCount == recHours.lastEntry().getValue().periodicCount) {
							shouldUpdate = false;
						} 
					}
				}
			} 
		} else {
			// Zoomed in, the drawn window stays valid while the playback hour is within one of
			// zoomHour, e.g. zoomHour 10 keeps hours 9 to 11.
			int positionHr = position.getHour();
			if(currentCamera != null && currentCamera.getName().equalsIgnoreCase(camInfo.getName()) && 
					currentDate != null &&	currentDate.compareTo(position.getRecDate()) == 0) {
				if(positionHr == zoomHour || positionHr == zoomHour+1 || positionHr == zoomHour-1) {
					shouldUpdate = false;
				}
			}
		}
		return shouldUpdate;
	}
	
	/**
	 * @param cameraInfo
	 * @param position
	 * @return true if histogram has been updated
	 */
	public boolean updateHistogram(CameraInfo cameraInfo, PositionMarker position) {
		// False means nothing could be drawn; true covers both a redraw and a skipped one.
		if(position != null && position.getRecDate() != null) {
			// The date is looked up from the camera by its directory name, so hour data comes from
			// the camera's record rather than from the position's date object.
			RecordingDate recDate = cameraInfo.getRecDateFromRawDateStr(position.getRecDate().getDateDirName());
			if(recDate == null) {
				Logger.log("Not enought info to update histogram: recDate is null.");
				return false;
			}
			
			if(!recDate.isHourListComplete()) {
				Logger.log("Not enought info to update histogram for " + recDate + ": recDate hour list is not complete");
				return false;
			}
			
			if(recDate.getRecHours() == null) {
				Logger.log("Not enought info to update histogram for " + recDate + ": recDate.getRecHours() returned null");
				return false;
			}
			// A skip returns before the marker is moved.
			if(!needUpdate(cameraInfo, position)) {
				Logger.log("&&&&&&&& No need to update the histogram.");
				return true;
			}
			
			// Stored before building the dataset because renderChart reads currentCamera and
			// currentDate, and needUpdate compares against them on the next call.
			currentCamera = cameraInfo;
			currentDate = recDate; 
			hourCount = currentDate.getRecHours().size();
			latestHourEventCount = position.getRecDate().getRecHours().lastEntry().getValue().eventCount;
			latestHourPeriodicCount = position.getRecDate().getRecHours().lastEntry().getValue().periodicCount;
			IntervalXYDataset dataset;
			// While zoomed, the window follows the playback hour.
			if(isZoomedIn) {
				zoomHour = position.getHour();
				dataset = createZoomInDataset();
			} else {
				dataset = createDataset(cameraInfo);
			}
			renderChart(dataset, isZoomedIn);
			// calculateMarkerValue reads the timestamp's minute and second, so no marker is placed
			// without it.
			if(position.getTimestamp() != null) {
				updateCurrentFrameMarker(position);	
			} else {
				Logger.log("Not enough info to update current frame marker: position timestamp is null");
			}
			
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a new chart on each call; zoom only decides whether the X range is fixed to the whole
	 * day.
	 */
	private void renderChart(IntervalXYDataset dataset, boolean zoom) {
		// create the chart...
		String camName = currentCamera.getName();
		String chartTitle;
		// A missing or blank camera name gives a title of the date alone.
		if(camName != null && !camName.trim().equalsIgnoreCase("")) {
			chartTitle = String.format("%s, %s", camName, currentDate.toString());
		} else {
			chartTitle = currentDate.toString();
		}
		JFreeChart chart = ChartFactory.createXYBarChart(
			chartTitle, // chart title
			"Hour", // domain axis label
			true,
			"Events", // range axis label
			dataset, // data
			PlotOrientation.VERTICAL,
			true, // include legend
			true, // tooltips
			false // urls
			);
		
		// set fonts
		TextTitle title = chart.getTitle();
		Font chartFont = new Font("SansSerif", Font.BOLD, 14);
		title.setFont(chartFont);
		title.setPaint(PlaybackPanel.TEXT_COLOR);
		chart.setBackgroundPaint(new Color(241,239,226));
		XYPlot plot = ((XYPlot) chart.getPlot());
		// Bar rendering
		renderer = new ClusteredXYBarRenderer(0.2, false);
		plot.setRenderer(renderer);
		renderer.setSeriesPaint(0, new Color(81,112,165)); // blue
		renderer.setSeriesPaint(1, new Color(51,153,153)); // dark green
		renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());

		LegendTitle legend = chart.getLegend();
		legend.setPosition(RectangleEdge.RIGHT);
				
		// Domain axis = time
		DateAxis domainAxis = (DateAxis)plot.getDomainAxis();
		domainAxis.setLabelFont(chartFont); 
		domainAxis.setLabelPaint(PlaybackPanel.TEXT_COLOR);
		// Zoomed out, the X axis is fixed to 00:00 to 23:59 of the selected date so empty hours
		// still take space; zoomed in, the axis fits the data.
		if(!zoom) {	
			RecordingDate recDate = currentCamera.getSelectedDate();
			domainAxis.setVerticalTickLabels(true);
			// GregorianCalendar counts months from 0 while RecordingDate months are treated here
			// as 1-based, hence month-1.
			GregorianCalendar lower = new GregorianCalendar(recDate.getYear(), recDate.getMonth()-1, recDate.getDate(), 0, 0);
			GregorianCalendar upper = new GregorianCalendar(recDate.getYear(), recDate.getMonth()-1, recDate.getDate(), 23, 59);
			// A date with a DST hour directory has 25 hours, matching the extra bar made by
			// createDataset.
			if (recDate.getDstHrDir() != null) {
				upper.add(Calendar.HOUR_OF_DAY, 1);
			}
			domainAxis.setRange(lower.getTime(), upper.getTime());
		}
		
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		// Event counts are whole numbers, so only integer tick units are used.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setLabelFont(chartFont);
		rangeAxis.setLabelPaint(PlaybackPanel.TEXT_COLOR);
		
		// The old chart's markers and annotations go with it; updateCurrentFrameMarker and
		// highlightEvent add them back.
		chartPanel.setChart(chart);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// zoomHour was set by chartPanelRightMouseClicked when it showed the menu; isZoomedIn
		// switches only after rendering.
		if(command.equals(ZOOM_IN)) {
			IntervalXYDataset dataset = createZoomInDataset();
			renderChart(dataset, true);
			isZoomedIn = true;
		} else if(command.equals(ZOOM_OUT)) {
			IntervalXYDataset dataset = createDataset(currentCamera);
			renderChart(dataset, false);
			isZoomedIn = false;
		}
		// A new chart has a new data area; clearing the cache makes calculateSelectedPoint read it
		// again.
		plotArea = null; //force re-creating plot area
	}
	
	
	/**
	 * Builds two quarter-hour series over three hours around zoomHour, clamped to the day:
	 * zoomHour 0 gives 0 to 2, 23 gives 21 to 23, 10 gives 9 to 11. Returns null when the selected
	 * date or its hour map is missing.
	 */
	private IntervalXYDataset createZoomInDataset() {
		TimeSeriesCollection dataset = new TimeSeriesCollection();	
		TimeSeries eventSeries = new TimeSeries("Event", QuarterOfHour.class);
		TimeSeries periodicSeries = new TimeSeries("Periodic", QuarterOfHour.class);
		
		RecordingDate recDate =currentCamera.getSelectedDate();
		if(recDate == null) {
			return null;
		}
		// Precondition: getRecHours must return a ConcurrentSkipListMap, or this cast throws.
		ConcurrentSkipListMap<Integer, SimpleHourInfo> hourMap = 
			(ConcurrentSkipListMap<Integer, SimpleHourInfo>) recDate.getRecHours();
		
		if(hourMap == null) {
			return null;
		}
		NavigableSet<Integer> hours = hourMap.keySet();
		Integer firstHour = null;
		if(zoomHour == 0) {
			firstHour = zoomHour;
		}
		else if (zoomHour == 23) {
			firstHour = zoomHour - 2;
		} else {
			firstHour = zoomHour - 1;
		}
		
		// Determine periodic bar corresponding to 1 event
		ArrayList<TimeSeriesDataItem> periodicItems = new ArrayList<TimeSeriesDataItem>();
		int maxPeriodicHeight = 1;
		Integer zero = new Integer(0); 
		// Every hour of the window yields four quarters in both series, recorded or not, so both
		// series hold the same 12 quarters in the same order.
		for(int hr = firstHour; hr <= firstHour+2; hr++) {
			if(hours.contains(hr)) {
				SimpleHourInfo hInfo = hourMap.get(hr);
				for(int i = 1; i <= 4; i++) {
					QuarterOfHour aQuarter = new QuarterOfHour(i, hr, recDate.getDate(), recDate.getMonth(), recDate.getYear());
					// Quarters are numbered 1 to 4 but intervals 0 to 3.
					IntervalInfo interval = hInfo.getIntervalInfo(i-1);
					int eventCount = interval.getEventCount();
					if(eventCount > maxPeriodicHeight) {
						maxPeriodicHeight = eventCount;
					}
					eventSeries.add(aQuarter, eventCount);
					// Periodic quarters are only collected here, because their height depends on
					// the largest event count, known only after the loop.
					if(interval.getPeriodicCount() > 0 ) {
						periodicItems.add(new TimeSeriesDataItem(aQuarter, new Integer(1)));		
					} else {
						periodicSeries.add(aQuarter, zero);
					}
				}
				
			} else {
				for(int i = 1; i <= 4; i++) {
					QuarterOfHour aQuarter = new QuarterOfHour(i, hr, recDate.getDate(), recDate.getMonth(), recDate.getYear());
					eventSeries.add(aQuarter, zero);
					periodicSeries.add(aQuarter, zero);
				}
			}
		}
		//rescale the periodic value for the bar height
		if(maxPeriodicHeight > 1) {
			if((maxPeriodicHeight%2) == 0) {
				maxPeriodicHeight = maxPeriodicHeight/2;
			} else {
				maxPeriodicHeight = (maxPeriodicHeight-1)/2;
			}
		}
		
		//set periodic height
		for(TimeSeriesDataItem item : periodicItems) {
			item.setValue(maxPeriodicHeight);
			periodicSeries.add(item);
		}

		dataset.addSeries(eventSeries);
		dataset.addSeries(periodicSeries);
		return dataset;
	}
	

	/**
	 * Gives each hour one item in each series, 24 hours or 25 with a DST hour, so zoomed out an
	 * item's index equals its hour; chartPanelLeftMouseClicked depends on that.
	 */
	private IntervalXYDataset createDataset(CameraInfo cameraInfo) 
	{
		TimeSeriesCollection dataset = new TimeSeriesCollection();	
		TimeSeries eventSeries = new TimeSeries("Event", Hour.class);
		TimeSeries periodicSeries = new TimeSeries("Periodic", Hour.class);
		
		RecordingDate recDate = cameraInfo.getSelectedDate();
		int day = recDate.getDate();
		int month = recDate.getMonth();
		int year = recDate.getYear();
		
		Integer zero = new Integer(0);
		int maxPeriodicHeight = 1;
		ArrayList<TimeSeriesDataItem> periodicItems = new ArrayList<TimeSeriesDataItem>();
		
		int numHours = 24;
		if (recDate.getDstHrDir() != null) {
			numHours++;
		}
		for(int i = 0; i < numHours; i++) {
			Integer hr = new Integer(i);
			SimpleHourInfo hInfo = 
				cameraInfo.getSimpleHrInfo(recDate.getDateDirName(), hr);
			// Hours without info get zero bars, so the index-to-hour mapping holds.
			if(hInfo != null) {
					int eventCount = hInfo.getEventCount(); 
					if(eventCount > maxPeriodicHeight) {
						maxPeriodicHeight = eventCount;
					}
					eventSeries.add(new Hour(i, day, month, year), new Integer(eventCount));
					if(hInfo.getPeriodicCount() > 0 ) {
						periodicItems.add(new TimeSeriesDataItem(new Hour(i, day, month, year), new Integer(1)));		
					} else {
						periodicSeries.add(new Hour(i, day, month, year), zero);
					}
			} else {
				eventSeries.add(new Hour(i, day, month, year), zero);
				periodicSeries.add(new Hour(i, day, month, year), zero);
			}
		}
		//rescale the periodic value for the bar height
		if(maxPeriodicHeight > 1) {
			if((maxPeriodicHeight%2) == 0) {
				maxPeriodicHeight = maxPeriodicHeight/2;
			} else {
				maxPeriodicHeight = (maxPeriodicHeight-1)/2;
			}
		}
		
		//set periodic height
		for(TimeSeriesDataItem item : periodicItems) {
			item.setValue(maxPeriodicHeight);
			periodicSeries.add(item);
		}
		
		dataset.addSeries(eventSeries);
		dataset.addSeries(periodicSeries);
		return dataset;
	}

	/**
	 * Needs a chart on the panel. One marker object is kept across charts and moved rather than
	 * recreated.
	 */
	public void updateCurrentFrameMarker(PositionMarker newPosition) {
		if(currentFrameMarker != null) {
			// Recomputed only when the time changed to the second; calculateMarkerValue also
			// updates markerHour, markerMin and markerSec, so it must run before the label is set.
			if(markerHour != newPosition.getHour() || markerMin != newPosition.getTimestamp().getMinute() 
					|| markerSec != newPosition.getTimestamp().getSecond()) {
				double markerValue = calculateMarkerValue(newPosition);
				currentFrameMarker.setValue(markerValue);
				// The label is unpadded, e.g. 9:5:3 for 09:05:03.
				currentFrameMarker.setLabel(String.format("%s:%s:%s", markerHour, markerMin, markerSec));
			}
			// a chart rendered anew has no marker yet
			XYPlot plot = chartPanel.getChart().getXYPlot();
			// getDomainMarkers returns null when the layer has no markers, hence both checks.
			Collection markers = plot.getDomainMarkers(Layer.FOREGROUND);
			if(markers == null || markers.size() == 0) {
				plot.addDomainMarker(currentFrameMarker);
			}
		} else {
			double markerValue = calculateMarkerValue(newPosition);
			currentFrameMarker = new ValueMarker(markerValue);
			currentFrameMarker.setLabel(String.format("%s:%s:%s", markerHour, markerMin, markerSec));
			currentFrameMarker.setPaint(Color.BLACK);
			XYPlot plot = chartPanel.getChart().getXYPlot();
			plot.addDomainMarker(currentFrameMarker);
		}

		// fix marker's label position
		if(markerHour > 22) {
			currentFrameMarker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
			currentFrameMarker.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
		} else {
			currentFrameMarker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
			currentFrameMarker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
		}

	}
	
	/**
	 * Returns the position's local time on its recording date in milliseconds, the unit of the
	 * DateAxis, and stores hour, minute and second in the marker fields as a side effect.
	 */
	private double calculateMarkerValue(PositionMarker position) {
		markerHour = position.getHour();
		markerMin = position.getTimestamp().getMinute();
		markerSec = position.getTimestamp().getSecond();
		RecordingDate recDate = position.getRecDate();
		// Uses the default time zone, like the axis range built in renderChart and
		// calculateSelectedHour, so marker and bars line up.
		GregorianCalendar markerTime = new GregorianCalendar(
				recDate.getYear(), recDate.getMonth()-1, recDate.getDate(), markerHour, markerMin, markerSec
				);
		double frameTime = markerTime.getTimeInMillis();
		return frameTime;
	}

	
	/**
	 * @param event      event
	 * @return true if the mouse is over a bar of the chart
	 */
	protected boolean isMouseOnBarEntity(ChartMouseEvent event) {
		// Bars are XYItemEntity; the legend, axes and plot background give other entities or null.
		ChartEntity entity = event.getEntity();
		if(entity != null && entity instanceof XYItemEntity) {
			
			return true;
		}
		return false;
	
	}
	
	/**
	 * @param event
	 * @return currently selected part of a vertical bar
	 */
	private int calculateSelectedEvent(ChartMouseEvent event) {
		Point2D p = calculateSelectedPoint(event);
		XYPlot plot = (XYPlot) event.getChart().getPlot();
		ValueAxis rangeAxis = plot.getRangeAxis();
		RectangleEdge rangeAxisEdge = plot.getRangeAxisEdge();
		double chartY = rangeAxis.java2DToValue(p.getY(), plotArea,rangeAxisEdge);
		int selectedEvent = (int)Math.ceil(chartY);
		return selectedEvent;
	}
	
	/**
	 * Maps the mouse X to milliseconds and takes the hour of day in the default zone, e.g. a click
	 * at 14:37 gives 14; this works over empty areas too, not only on bars.
	 */
	private int calculateSelectedHour(ChartMouseEvent event) {
		Point2D p = calculateSelectedPoint(event);
		XYPlot plot = (XYPlot) event.getChart().getPlot();
		DateAxis domainAxis = (DateAxis)plot.getDomainAxis();
		double chartX = domainAxis.java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
		long millisec = (long)Math.floor(chartX);
		GregorianCalendar time = new GregorianCalendar();
		time.setTimeInMillis(millisec);
		int selectedHour = time.get(Calendar.HOUR_OF_DAY);
		Logger.log(String.format("Clicked hour: %s", selectedHour));
		return selectedHour;
	}

	private Point2D calculateSelectedPoint(ChartMouseEvent event) {
		// The cached area is reread when missing or when any edge is 0, taken as a chart not yet
		// laid out.
		if(plotArea == null || plotArea.getX() == 0.0 || plotArea.getY() == 0.0 
				|| plotArea.getMaxX() == 0.0 || plotArea.getMaxY() == 0.0) {
			ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
			plotArea = info.getPlotInfo().getDataArea();
			Logger.log("Histogram plot area: " + plotArea);
		}
		
		//obtain mouse position in Java2D coordinates
		int mouseX = event.getTrigger().getX();
		int mouseY = event.getTrigger().getY();
		// The axes map Java2D coordinates, which differ from screen coordinates when the panel
		// scales the chart.
		Point2D p = chartPanel.translateScreenToJava2D(new Point(mouseX, mouseY));
		return p;
	}

	
	
	/**
	 * @param event
	 * event
	 * @return frame data of the clicked recording, or null if none was found
	 */
	protected FrameDataPacket chartPanelLeftMouseClicked(ChartMouseEvent event, CameraInfo cameraInfo, String dateDir) {
		if(!isMouseOnBarEntity(event)) {
			return null;
		}
		String camera = cameraInfo.getName();
		ChartEntity  entity = event.getEntity();
		XYItemEntity barEntity = (XYItemEntity) entity;

		QuarterOfHour quarter = null;
		int selectedHour;
		if(isZoomedIn) {
			// Both series hold the same quarters at the same indices, so series 0 gives the
			// quarter of either bar.
			TimeSeriesCollection dataset = (TimeSeriesCollection)barEntity.getDataset();
			TimeSeries eventSeries = dataset.getSeries(0);
			quarter = (QuarterOfHour)eventSeries.getDataItem(barEntity.getItem()).getPeriod();
			selectedHour = quarter.getHourValue();
		} else {
			// Zoomed out, the item index is the hour (see createDataset).
			selectedHour = barEntity.getItem();	
		}
		
		MinuteFileInfo minFile = null;
		
		// Hour info is looked up through currentDate, while the caller's dateDir goes to the
		// delegator.
		SimpleHourInfo simpleHInfo = cameraInfo.getSimpleHrInfo(currentDate.getDateDirName(),selectedHour);
		if (simpleHInfo != null) {
			HourInfo hInfo = dataDelegator.getHourInfo(camera, dateDir, simpleHInfo);
			if(barEntity.getSeriesIndex() == 0) {
				
				int selectedEvent;
				if(!isZoomedIn) {
					selectedEvent = calculateSelectedEvent(event);
				} else {
					// The Y block counts events within the quarter, so earlier quarters are added:
					// block 2 of quarter 3, with 4 and 1 events in quarters 1 and 2, gives event
					// 7.
					int selectedQuarter = quarter.getQuarter(); 
					selectedEvent = calculateSelectedEvent(event);
					//sum up the number of events from all intervals prior to clicked one  
					for(int i = 1; i < selectedQuarter; i++) {
						selectedEvent += simpleHInfo.getIntervalInfo(i-1).getEventCount();
					}
						
				}
				System.out.println(String.format("Clicked event: %s, clicked hour: %s", selectedEvent, selectedHour));
				minFile = hInfo.getNthEventMinFile(selectedEvent);
				if(minFile != null) {
					Logger.log("Found event " + selectedEvent);
				}
				// highlightEvent does nothing while zoomed in.
				highlightEvent(currentCamera.getSelectedDate().getDate(), currentCamera.getSelectedDate().getMonth(), currentCamera.getSelectedDate().getYear(), selectedHour, selectedEvent);
			} else {
				
				// Zoomed out, a periodic bar covers the whole hour, so the hour's first periodic
				// minute file is taken.
				if(!isZoomedIn) { //Zoomed out
					System.out.println(String.format("Clicked hour: %s", selectedHour));
					for(int i = 0; i < hInfo.getMinFileCount() && minFile == null; i++) {
						if(hInfo.getMinuteFile(i).getType() == MinuteFileInfo.RecordingType.PERIODIC) {
							minFile = hInfo.getMinuteFile(i);
						}
					}
				} else { //Zoomed in
					int selectedQuarter = quarter.getQuarter();
					// periodicIdx is the 1-based rank within the hour of the first periodic file
					// in the clicked quarter: 2 and 0 periodic files in quarters 1 and 2 make
					// quarter 3 start at the third.
					int periodicIdx = 1;
					for(int i = 1; i < selectedQuarter; i++) {
						IntervalInfo intervalInfo = simpleHInfo.getIntervalInfo(i-1);
						periodicIdx +=intervalInfo.getPeriodicCount();
					}	
					int count = 0;
					// count reaches periodicIdx on the periodic file that raised it, and setting
					// minFile ends the loop there.
					for(int i = 0; i < hInfo.getMinFileCount() && minFile == null; i++) {
						if(hInfo.getMinuteFile(i).getType() == MinuteFileInfo.RecordingType.PERIODIC) {
							count++;
						}
						if(count == periodicIdx) {
							minFile = hInfo.getMinuteFile(i);
						}
					}
					
				}
			}
		
		}
		if(minFile!=null) {
			// Uses the drawn camera's name, not the cameraInfo argument.
			return dataDelegator.getFrameBytes(currentCamera.getName(), minFile, 0);
		}
		return null;
	}
	

	/**
	 * Zoomed in, offers only Zoom_Out; zoomed out, offers Zoom_In only when the clicked hour or a
	 * neighbour has recordings, storing that hour in zoomHour for actionPerformed. Items are
	 * hidden, not removed, so one menu serves both states.
	 */
	protected void chartPanelRightMouseClicked(ChartMouseEvent event) {
		if(isZoomedIn) {
			zoomOutMenu.setVisible(true);
			zoomInMenu.setVisible(false);
			zoomMenu.show(chartPanel, event.getTrigger().getX(), event.getTrigger().getY());
		} else {
	
			int selectedHour = calculateSelectedHour(event);
			RecordingDate date = currentCamera.getSelectedDate();
			if(date == null) {
				return;
			}
			NavigableMap<Integer, SimpleHourInfo> hourMap = date.getRecHours();
			if(hourMap == null) {
				return;
			}
			Set<Integer> hours = hourMap.keySet();
			// E.g. a click on hour 5 with only hour 6 recorded still offers zoom.
			if(hours.contains(selectedHour) || hours.contains(selectedHour+1) || hours.contains(selectedHour-1)) {
				zoomHour = selectedHour; 
				zoomOutMenu.setVisible(false);
				zoomInMenu.setVisible(true);
				zoomMenu.show(chartPanel, event.getTrigger().getX(), event.getTrigger().getY());
			}
		}
	}
	
	/**
	 * Sets the tooltip of the event bar under the mouse.
	 * @param event
	 */
	protected void chartPanel_chartMouseMoved(ChartMouseEvent event, CameraInfo cameraInfo) {
		if(!isMouseOnBarEntity(event)) {
			return;
		}
		ChartEntity  entity = event.getEntity();
		XYItemEntity barEntity = (XYItemEntity) entity;
		barEntity.setToolTipText("");
		if(barEntity.getSeriesIndex() == 0) {
			int selectedQuarter = 0;
			int selectedHour;
			if(isZoomedIn) {
				TimeSeriesCollection dataset = (TimeSeriesCollection)barEntity.getDataset();
				TimeSeries eventSeries = dataset.getSeries(0);
				QuarterOfHour quarter = (QuarterOfHour)eventSeries.getDataItem(barEntity.getItem()).getPeriod();
				selectedHour = quarter.getHourValue();
				selectedQuarter = quarter.getQuarter();
			} else {
				selectedHour = barEntity.getItem();
			}
			int selectedEvent = calculateSelectedEvent(event);
			RecordingDate selectedDate = cameraInfo.getSelectedDate();
			if(selectedDate == null) {
				Logger.log("No selected date");
				return;
			}
			NavigableMap<Integer, SimpleHourInfo> recHours = selectedDate.getRecHours();
			if(recHours == null) {
				Logger.log("no recHours");
				return;
			}
			SimpleHourInfo hourInfo =  cameraInfo.getSimpleHrInfo(selectedDate.getDateDirName(),selectedHour);
			if(hourInfo == null) {
				Logger.log("No hour info");
				return;
			}
			String eventInfoStr;
			// Zoomed out, the index counts within the hour; zoomed in, each interval keeps its own
			// entries, so unlike chartPanelLeftMouseClicked no earlier quarters are summed. Entry
			// lists start at 0, hence the -1.
			if(!isZoomedIn) {
				eventInfoStr = hourInfo.getEventInfoEntry(selectedEvent-1);
			} else {
				eventInfoStr = hourInfo.getIntervalInfo(selectedQuarter-1).getEventInfoEntry(selectedEvent-1);
			}
			barEntity.setToolTipText(eventInfoStr);
		}
	}
	
	protected void highlightEvent(int day, int month, int year, int eventHour, int eventIndex) {
		if(!isZoomedIn) {
			// The renderer is replaced on each render, so a box missing from it is drawn again
			// even for the same hour and event.
			if(eventHour == highlightedHour && eventIndex == highlightedEvent && renderer.getAnnotations().contains(annotation)) {
				return;
			}
			if(annotation != null) {
				renderer.removeAnnotation(annotation);
			}
			GregorianCalendar markerTime = new GregorianCalendar(year, month-1, day, eventHour, 0, 0);
			double x0 = markerTime.getTimeInMillis();
			// The box spans 500 s to 1750 s past the hour start, inside the left half of the hour
			// where the event bar is drawn, and from eventIndex-1 to eventIndex on Y, covering
			// that one event's block.
			annotation = new XYBoxAnnotation(x0+5.0E5, eventIndex-1, x0 + 1.75E6, eventIndex, new BasicStroke(0.0f), transpBlue,transpBlue);
			renderer.addAnnotation(annotation);
			highlightedEvent = eventIndex;
			highlightedHour = eventHour;
		}
		
	
	}

	protected void setCursor(Cursor cursor) {
		chartPanel.setCursor(cursor);
	}
	
	protected void clear() {
		chartPanel.setChart(null);
	}
	
	protected RecordingDate getCurrentDate() {
		return currentDate;
	}

	/**
	 * Both items send their command to the given listener; their visibility is set on each click
	 * by chartPanelRightMouseClicked.
	 */
	private JPopupMenu createZoomMenu(ActionListener listener) {
		
		JPopupMenu result = new JPopupMenu("Chart:");
		
		zoomInMenu = new JMenuItem("Zoom_In");
		zoomInMenu.setActionCommand(ZOOM_IN);
		zoomInMenu.addActionListener(listener);
		
		zoomOutMenu = new JMenuItem("Zoom_Out");
		zoomOutMenu.setActionCommand(ZOOM_OUT);
		zoomOutMenu.addActionListener(listener);

		result.add(zoomInMenu);
		result.add(zoomOutMenu);
		
		return result;
	}

}
