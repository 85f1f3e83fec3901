/*
 * Builds a fixed-size Swing screen for browsing recorded camera frames, with a live view that
 * polls the camera. The user picks a camera, date, hour, minute and second. Play, step, event,
 * find, export and chart-click actions then start a SwingWorker that pulls FrameDataPacket objects
 * from the DataDelegator and cuts JPEG frames out of each packet's bytes using the frame sizes
 * held in MinuteFileInfo. Every recorded frame that is displayed passes through showImage on the
 * event thread, which moves currentPosition, syncs the controls and histogram, and appends the
 * frame to the AVI stream while exporting. Each action first calls btnPause_actionPerformed to
 * cancel the worker stored in playbackWorker, and start must run before any of them.
 */
package com.SollaNia.IQRecorder;

import ch.randelshofer.media.avi.AVIOutputStream;

import com.SollaNia.IQRecorder.MinuteFileInfo.RecordingType;
import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;

import java.util.Base64;

/**
 * Construction only builds the widgets. setParent and then start must run before use, because
 * start creates the DataDelegator and HistogramManager that every handler calls, and stop tears
 * playback, live view and the delegator down in that order.
 */
public class PlaybackPanel extends javax.swing.JPanel {

	/**
	 * Lays out the row of playback buttons in playBtnPanel. The other four SpringLayout fields
	 * serve the live view, the histogram area, the top area and the whole panel.
	 * btnMaxSize_actionPerformed and btnBack_actionPerformed rewrite masterLayout and
	 * topPanelLayout constraints at run time, so these objects must stay the ones installed on
	 * their panels.
	 */
	private SpringLayout springLayout;
	private SpringLayout livePlayLayout;
	private SpringLayout histogramLayout;
	private SpringLayout topPanelLayout;
	private SpringLayout masterLayout;
	
	private final JPanel topPanel = new JPanel();
	/**
	 * Shows the recorded frame. Only showImage feeds it, and btnFullview resets its zoom.
	 */
	private final ImagePanel imagePanel = new ImagePanel();
	private final JPanel livePlayPanel = new JPanel();
	private final JPanel camInfoPanel = new JPanel();
	private final JPanel playBtnPanel = new JPanel();
	private final JComboBox comboCamera = new JComboBox();
	private final JComboBox comboDate = new JComboBox();
	private final JButton btnPlayback = new JButton();
	private final JLabel lblCamName = new JLabel();
	private final JLabel lblCurrentType = new JLabel();
	private final JButton btnPlaybackEvents = new JButton();
	private final JButton btnPrevFrame = new JButton();
	private final JButton btnPause = new JButton();
	private final JButton btnPlay = new JButton();
	private final JButton btnPlayEvents = new JButton();
	private final JButton btnNextFrame = new JButton();
	private final JButton btnFullview = new JButton();
	private final JButton btnSave = new JButton();
	private final JButton btnMaxSize = new JButton();
	private final JButton btnExport = new JButton();

	private final JLabel lblCamera = new JLabel();
	private final JButton btnFind = new JButton();
	private final JButton btnHelp = new JButton();
	
	/**
	 * Shows the live frames. Its width and height, read once when live play starts, become the
	 * image size requested from the camera.
	 */
	private final ImagePanel liveImagePanel = new ImagePanel();
	private final JButton btnPlayLive = new JButton();
	private final JLabel labDate = new JLabel();
	private final JPanel histogramPanel = new JPanel();
    private final JPanel liveViewInfoPanel = new JPanel();
    private final JLabel liveViewLabel = new JLabel();

	/**
	 * Starts with no chart; start hands it to the HistogramManager, which draws into it.
	 */
	private ChartPanel chartPanel = new ChartPanel( null );
	private final JLabel lblCurrentFrameTime = new JLabel();
	private final JPanel funcBtnPanel = new JPanel();

	private final JButton btnBack = new JButton();
	private final JPanel exportInfoPanel = new JPanel();
	private final JButton btnStopExport = new JButton();
	private final JProgressBar progBarExport = new JProgressBar();
	
	/**
	 * Set by setParent. setSelectedCamera's worker and playEvents call showStat on it without a
	 * null check, so setParent has to run before start.
	 */
	private PlaybackApplet parentApplet;
	private final byte CARRIAGE_RETURN = (byte) 0x0d;
	private final byte WHITE_SPACE = (byte) 0x20;
	/**
	 * showImage puts this command on comboDate just before it changes the selected date itself.
	 * comboDate_actionPerformed then neither pauses the running playback nor reloads the hour list
	 * for that one event.
	 */
	private final String ACTION_COMMAND_NO_PAUSE = "NoPause";

	/**
	 * Replaced on each camera switch and null until setSelectedCamera finds the camera. Most play
	 * handlers check it before starting a worker.
	 */
	private CameraInfo selectedCam;
	/**
	 * False while a camera is loading. It gates the camera and date combo listeners, so items
	 * added or selected during loading trigger no reloads. It also gates the histogram marker
	 * update in showImage. Only the end of setSelectedCamera's worker sets it to true.
	 */
	private boolean initDone = false;
	/**
	 * Tracks whether the live poll should be running. btnMaxSize_actionPerformed deliberately sets
	 * it back to true after stopping, so btnBack_actionPerformed knows to restart the poll.
	 */
	private boolean isPlayingLive = false;
	private DataDelegator dataDelegator;
	/**
	 * The position of the last frame shown. showImage sets its date, hour and timestamp;
	 * setSelectedCamera's worker also sets the initial date. The delegator starts play, step and
	 * event searches from it, and export compares it with exportEndPos.
	 */
	private PositionMarker currentPosition;

	/**
	 * Minute file of the event now playing. It is passed to startGetEventFrameData so the next
	 * event search continues from it. Plain play, export, find and chart clicks clear it.
	 */
	private MinuteFileInfo currentEventMinFile = null;
	/**
	 * Minute file the shown frame came from. Each worker sets it from its packets, and playFrame
	 * passes it to the delegator for single steps. New modes clear it until their first packet
	 * arrives.
	 */
	private MinuteFileInfo currentFrameMinFile = null;
	
	public static final Color TEXT_COLOR = new Color(0, 139, 139);
	private final JComboBox comboHour = new JComboBox();
	/**
	 * Last frame given to showImage; btnSave writes this image.
	 */
	private ImageWrapper currentImage = null;
	/**
	 * Last position to be written to the AVI file; showImage stops the export at the first frame
	 * past it.
	 */
	private PositionMarker exportEndPos = null;
	
	/**
	 * While true, showImage appends each shown frame to exportStream. stopExport clears it before
	 * closing the stream, so frames arriving later are only displayed.
	 */
	private boolean exporting = false;
	private String exportSavePath = null;
	private AVIOutputStream exportStream;
	private HistogramManager histogramMgr;
	/**
	 * The worker that btnPause_actionPerformed cancels. Play, step, event, export, find and
	 * chart-click actions pause the previous worker and then store theirs here. The camera-loading
	 * worker is not stored.
	 */
	private SwingWorker<ImageWrapper, ImageWrapper> playbackWorker;
	private SwingWorker<Image, BufferedImage> livePlayWorker;
	
	
	final private JLabel lblLoading = new JLabel();

	final private JSpinner spinnerMin = new JSpinner();
	final private JSpinner spinnerSec = new JSpinner();
	final private JProgressBar progBarFind = new JProgressBar();
	
	private boolean isStandAlone;
	private String camUsername;
	private String camPassword;
	private String startCamIp;
	private HelpWindow helpWindow;
	
	/**
	 * Written on the event thread and read on the executor thread, hence the volatile flag.
	 * stopLivePlay sets the flag and also cancels the task with interrupt, so the one-second sleep
	 * is cut short.
	 */
	Future<?> liveplayTask;
	volatile boolean liveplayCancelled;


/**
 * Initialize the layout, add components, register listeners.
 * @throws Exception
 */
	private void jbInit() throws Exception {
		// The panel is pinned at 1015 by 833 pixels, and every SpringLayout offset below is an
		// absolute pixel count that assumes this size.
		masterLayout = new SpringLayout();
		setLayout(masterLayout);
		setPreferredSize(new Dimension( 1015, 833 ));
		setMinimumSize(new Dimension(1015, 833));
		setMaximumSize(new Dimension(1015, 833));
		setBackground(new Color( 51, 153, 153 ));
		
		add(topPanel);
		// topPanel keeps a 5-pixel margin on each side, giving a width of 1005.
		masterLayout.putConstraint(SpringLayout.EAST, topPanel, -5, SpringLayout.EAST, this);
		masterLayout.putConstraint(SpringLayout.WEST, topPanel, 5, SpringLayout.WEST, this);
		topPanel.setBackground(new Color(51, 153, 153));
		topPanelLayout = new SpringLayout();
		topPanel.setLayout(topPanelLayout);
		
		topPanel.add(camInfoPanel);
		// camInfoPanel runs from x 15 to 1005 - 520 = 485 and is 40 pixels tall. GridLayout(1, 0)
		// splits those 470 pixels evenly among the three labels, about 156 each.
		topPanelLayout.putConstraint(SpringLayout.EAST, camInfoPanel, -520, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, camInfoPanel, 15, SpringLayout.WEST, topPanel);
		camInfoPanel.setLayout(new GridLayout(1, 0));
		camInfoPanel.setBackground(new Color(51, 153, 153));
		topPanelLayout.putConstraint(SpringLayout.SOUTH, camInfoPanel, 40, SpringLayout.NORTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, camInfoPanel, 0, SpringLayout.NORTH, topPanel);

		topPanel.add(imagePanel);
		// imagePanel takes the left 500 pixels. Its top and bottom are set further down, from the
		// bottom of camInfoPanel to the top of playBtnPanel.
		topPanelLayout.putConstraint(SpringLayout.EAST, imagePanel, 500, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, imagePanel, 0, SpringLayout.WEST, topPanel);
		imagePanel.setBackground(Color.WHITE);

		topPanel.add(livePlayPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, livePlayPanel, 0, SpringLayout.EAST, topPanel);
		// livePlayPanel takes the rightmost 501 pixels and the height of topPanel less 4.
		topPanelLayout.putConstraint(SpringLayout.WEST, livePlayPanel, -501, SpringLayout.EAST, topPanel);
		livePlayPanel.setMaximumSize(new Dimension(1015, 0));
		livePlayPanel.setBackground(new Color(51, 153, 153));
		topPanelLayout.putConstraint(SpringLayout.SOUTH, livePlayPanel, -4, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, livePlayPanel, 0, SpringLayout.NORTH, topPanel);
		livePlayLayout = new SpringLayout();
		livePlayPanel.setLayout(livePlayLayout);

		camInfoPanel.add(lblCamName);
		lblCamName.setHorizontalAlignment(SwingConstants.LEFT);
		lblCamName.setHorizontalTextPosition(SwingConstants.CENTER);
		lblCamName.setForeground(Color.WHITE);
		lblCamName.setFont(new Font("", Font.BOLD, 14));
		lblCamName.setBackground( Color.WHITE );
		
		camInfoPanel.add( lblCurrentFrameTime );
		lblCurrentFrameTime.setHorizontalAlignment(SwingConstants.CENTER);
		lblCurrentFrameTime.setHorizontalTextPosition(SwingConstants.RIGHT);
		lblCurrentFrameTime.setForeground(Color.WHITE);
		lblCurrentFrameTime.setFont(new Font("Dialog", Font.BOLD, 14));
		
		camInfoPanel.add(lblCurrentType);
		lblCurrentType.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCurrentType.setForeground(Color.WHITE);
		lblCurrentType.setFont(new Font("", Font.BOLD, 14));

		livePlayPanel.add(liveImagePanel);
		// The live image spans y 40 to 415, so it is 375 by 500. The recorded image gets the same
		// 375-pixel height from the playBtnPanel constraints below, so both views show frames at
		// one size.
		livePlayLayout.putConstraint(SpringLayout.SOUTH, liveImagePanel, 415, SpringLayout.NORTH, livePlayPanel);
		livePlayLayout.putConstraint(SpringLayout.NORTH, liveImagePanel, 40, SpringLayout.NORTH, livePlayPanel);
		livePlayLayout.putConstraint(SpringLayout.EAST, liveImagePanel, 500, SpringLayout.WEST, livePlayPanel);
		livePlayLayout.putConstraint(SpringLayout.WEST, liveImagePanel, 0, SpringLayout.WEST, livePlayPanel);
		liveImagePanel.setBackground( Color.WHITE );
		liveImagePanel.setLayout(null);

		livePlayPanel.add( btnPlayLive );
		btnPlayLive.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25StopLive3.png"));
		// The live toggle sits 5 pixels under the live image, 30 pixels tall, between x 216 and
		// 283.
		livePlayLayout.putConstraint(SpringLayout.SOUTH, btnPlayLive, 35, SpringLayout.SOUTH, liveImagePanel);
		livePlayLayout.putConstraint(SpringLayout.NORTH, btnPlayLive, 5, SpringLayout.SOUTH, liveImagePanel);
		btnPlayLive.setFocusPainted(false);
		btnPlayLive.setContentAreaFilled(false);
		btnPlayLive.setBorderPainted(false);
		livePlayLayout.putConstraint(SpringLayout.EAST, btnPlayLive, 283, SpringLayout.WEST, livePlayPanel);
		livePlayLayout.putConstraint(SpringLayout.WEST, btnPlayLive, 216, SpringLayout.WEST, livePlayPanel);
        btnPlayLive.addActionListener( new BtnPlayLiveActionListener() );


		// liveViewInfoPanel covers the top 45 pixels over the live image and centres the caption
		// between x 190 and 310.
		livePlayPanel.add(liveViewInfoPanel);
		livePlayLayout.putConstraint(SpringLayout.EAST, liveViewInfoPanel, 0, SpringLayout.EAST, liveImagePanel);
		livePlayLayout.putConstraint(SpringLayout.WEST, liveViewInfoPanel, -500, SpringLayout.EAST, liveImagePanel);
		livePlayLayout.putConstraint(SpringLayout.SOUTH, liveViewInfoPanel, 45, SpringLayout.NORTH, livePlayPanel);
		livePlayLayout.putConstraint(SpringLayout.NORTH, liveViewInfoPanel, 0, SpringLayout.NORTH, livePlayPanel);
	    SpringLayout liveViewLayout = new SpringLayout();
		liveViewInfoPanel.setLayout( liveViewLayout );
		liveViewInfoPanel.setBackground( new Color(51, 153, 153));
		liveViewInfoPanel.add( liveViewLabel );
		liveViewLabel.setForeground( Color.WHITE );
		liveViewLayout.putConstraint(SpringLayout.EAST, liveViewLabel, 310, SpringLayout.WEST, liveViewInfoPanel);
		liveViewLayout.putConstraint(SpringLayout.WEST, liveViewLabel, 190, SpringLayout.WEST, liveViewInfoPanel);
		liveViewLabel.setFont(new Font("", Font.BOLD, 14));
		liveViewLayout.putConstraint(SpringLayout.SOUTH, liveViewLabel, 35, SpringLayout.NORTH, liveViewInfoPanel);
		liveViewLayout.putConstraint(SpringLayout.NORTH, liveViewLabel, 5, SpringLayout.NORTH, liveViewInfoPanel);
		liveViewLabel.setText("Live view");

		

		

		

		add( histogramPanel );
		// In an 833-pixel panel, histogramPanel's north edge lands at 833 - 328 = 505 and its
		// south edge at 825, so it is 320 pixels tall. topPanel ends 10 pixels above it, at 495.
		masterLayout.putConstraint(SpringLayout.SOUTH, histogramPanel, 825, SpringLayout.NORTH, this);
		masterLayout.putConstraint(SpringLayout.NORTH, histogramPanel, -328, SpringLayout.SOUTH, this);
		masterLayout.putConstraint(SpringLayout.SOUTH, topPanel, -10, SpringLayout.NORTH, histogramPanel);
		masterLayout.putConstraint(SpringLayout.NORTH, topPanel, 0, SpringLayout.NORTH, this);
		histogramPanel.setBackground(new Color( 51, 153, 153 ));
		masterLayout.putConstraint(SpringLayout.EAST, histogramPanel, 1005, SpringLayout.WEST, topPanel);
		masterLayout.putConstraint(SpringLayout.WEST, histogramPanel, 0, SpringLayout.WEST, topPanel);
		// playBtnPanel spans 80 to 40 pixels above topPanel's bottom, which is y 415 to 455 of
		// 495. imagePanel fills y 40 to 415, the same 375 pixels as the live image.
		topPanelLayout.putConstraint(SpringLayout.SOUTH, playBtnPanel, -40, SpringLayout.SOUTH, topPanel);

		topPanel.add(playBtnPanel);

		topPanelLayout.putConstraint(SpringLayout.SOUTH, imagePanel, 0, SpringLayout.NORTH, playBtnPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, imagePanel, 0, SpringLayout.SOUTH, camInfoPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, playBtnPanel, 500, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, playBtnPanel, 0, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, playBtnPanel, -80, SpringLayout.SOUTH, topPanel);
		// Each playback button is 60 pixels wide, and their left edges step by 50: 70-130,
		// 120-180, up to 370-430. Neighbours overlap by 10 pixels. btnBack is pinned to the right
		// end, 62 pixels wide, and is hidden except in the enlarged view.
		springLayout = new SpringLayout();
		playBtnPanel.setLayout(springLayout);
		playBtnPanel.setBackground(new Color(51, 153, 153));
		playBtnPanel.add( btnPlaybackEvents );
		btnPlaybackEvents.setBorderPainted(false);
		btnPlaybackEvents.setContentAreaFilled(false);
		btnPlaybackEvents.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PreviousEvent3.png"));
		btnPlaybackEvents.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PreviousEvent3D.png"));
		springLayout.putConstraint(SpringLayout.EAST, btnPlaybackEvents, 130, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPlaybackEvents, 70, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPlaybackEvents, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPlaybackEvents, 0, SpringLayout.NORTH, playBtnPanel);
		btnPlaybackEvents.setFocusPainted(false);
		btnPlaybackEvents.addActionListener( new BtnPlaybackEventsActionListener() );
		btnPlaybackEvents.setToolTipText("Play events backward");
		
		playBtnPanel.add( btnPlayback );
		btnPlayback.setBorderPainted(false);
		btnPlayback.setContentAreaFilled(false);
		springLayout.putConstraint(SpringLayout.EAST, btnPlayback, 180, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPlayback, 120, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPlayback, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPlayback, 0, SpringLayout.NORTH, playBtnPanel);
		btnPlayback.setFocusPainted(false);
		btnPlayback.setToolTipText("Play backward");
		btnPlayback.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PlayReverse3.png"));
		btnPlayback.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PlayReverse3D.png"));
		btnPlayback.addActionListener( new BtnPlaybackActionListener() );

		playBtnPanel.add( btnPrevFrame );
		btnPrevFrame.setBorderPainted(false);
		btnPrevFrame.setContentAreaFilled(false);
		btnPrevFrame.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PreviousFrame3D.png"));
		btnPrevFrame.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25PreviousFrame3.png"));
		springLayout.putConstraint(SpringLayout.EAST, btnPrevFrame, 230, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPrevFrame, 170, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPrevFrame, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPrevFrame, 0, SpringLayout.NORTH, playBtnPanel);
		btnPrevFrame.setFocusPainted(false);
		btnPrevFrame.addActionListener( new BtnPrevFrameActionListener() );
		btnPrevFrame.setToolTipText("Previous frame");

		playBtnPanel.add( btnPause );
		btnPause.setBorderPainted(false);
		btnPause.setContentAreaFilled(false);
		btnPause.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25Pause3.png"));
		btnPause.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25Pause3D.png"));
		springLayout.putConstraint(SpringLayout.EAST, btnPause, 280, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPause, 220, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPause, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPause, 0, SpringLayout.NORTH, playBtnPanel);
		btnPause.setFocusPainted(false);
		btnPause.setToolTipText("Pause");
		btnPause.addActionListener( new BtnPauseActionListener() );

		playBtnPanel.add( btnNextFrame );
		btnNextFrame.setContentAreaFilled(false);
		btnNextFrame.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25NextFrame3.png"));
		btnNextFrame.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25NextFrame3D.png"));
		springLayout.putConstraint(SpringLayout.EAST, btnNextFrame, 330, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnNextFrame, 270, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnNextFrame, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnNextFrame, 0, SpringLayout.NORTH, playBtnPanel);
		btnNextFrame.setFocusPainted(false);
		btnNextFrame.setBorderPainted(false);
		btnNextFrame.addActionListener( new BtnNextFrameActionListener() );
		btnNextFrame.setToolTipText("Next frame");

		playBtnPanel.add( btnPlay );
		btnPlay.setBorderPainted(false);
		btnPlay.setContentAreaFilled(false);
		springLayout.putConstraint(SpringLayout.EAST, btnPlay, 380, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPlay, 320, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPlay, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPlay, 0, SpringLayout.NORTH, playBtnPanel);
		btnPlay.setFocusPainted(false);
		btnPlay.addActionListener( new BtnPlayActionListener() );
		btnPlay.setToolTipText("Play forward");
		btnPlay.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25Play3.png"));
		btnPlay.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25Play3D.png"));

		playBtnPanel.add(btnPlayEvents);
		btnPlayEvents.setBorderPainted( false );
		btnPlayEvents.setContentAreaFilled( false );
		springLayout.putConstraint(SpringLayout.EAST, btnPlayEvents, 430, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnPlayEvents, 370, SpringLayout.WEST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnPlayEvents, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnPlayEvents, 0, SpringLayout.NORTH, playBtnPanel);
		btnPlayEvents.setFocusPainted( false );
		btnPlayEvents.addActionListener( new BtnPlayEventsActionListener() );
		
		btnPlayEvents.setToolTipText("Play events forward");
		btnPlayEvents.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25NextEvent3.png"));
		btnPlayEvents.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25NextEvent3D.png"));
		
		playBtnPanel.add( btnBack );
		btnBack.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25back3.png"));
		btnBack.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25back3D.png"));
		btnBack.addActionListener( new BtnBackActionListener() );
		springLayout.putConstraint(SpringLayout.EAST, btnBack, -4, SpringLayout.EAST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.WEST, btnBack, -66, SpringLayout.EAST, playBtnPanel);
		springLayout.putConstraint(SpringLayout.SOUTH, btnBack, 40, SpringLayout.NORTH, playBtnPanel);
		springLayout.putConstraint(SpringLayout.NORTH, btnBack, 0, SpringLayout.NORTH, playBtnPanel);
		btnBack.setFocusPainted(false);
		btnBack.setBorderPainted(false);
		btnBack.setContentAreaFilled(false);

		// funcBtnPanel fills the bottom 40 pixels from x 15 to 1005 - 515 = 490. The GridLayout
		// gives its five buttons about 95 pixels each.
		topPanel.add(funcBtnPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, funcBtnPanel, -515, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, funcBtnPanel, 0, SpringLayout.WEST, camInfoPanel);
		topPanelLayout.putConstraint(SpringLayout.SOUTH, funcBtnPanel, 0, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, funcBtnPanel, -40, SpringLayout.SOUTH, topPanel);
		funcBtnPanel.setLayout(new GridLayout(1, 0));
		funcBtnPanel.setBackground(new Color(51, 153, 153));
		funcBtnPanel.add(btnFullview);
		btnFullview.setContentAreaFilled( false );
		btnFullview.setBorderPainted( false );
		btnFullview.setFocusPainted( false );
		btnFullview.addActionListener( new BtnFullviewActionListener() );
		btnFullview.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25fullview3.png"));
		btnFullview.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25fullview3D.png"));
		btnFullview.setToolTipText("Zoom all the way out");
		
		funcBtnPanel.add(btnSave);
		btnSave.setBorderPainted( false );
		btnSave.setFocusPainted( false );
		btnSave.addActionListener( new BtnSaveActionListener() );
		btnSave.setToolTipText("Save image to disk");
		btnSave.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25save3.png"));
		btnSave.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25save3D.png"));
		btnSave.setContentAreaFilled( false );
		
		funcBtnPanel.add(btnMaxSize);
		btnMaxSize.setBorderPainted( false );
		btnMaxSize.setFocusPainted( false );
		btnMaxSize.addActionListener( new BtnMaxSizeActionListener() );
		btnMaxSize.setToolTipText("Play full-sized video in another window");
		btnMaxSize.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25maxsize3.png"));
		btnMaxSize.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25maxsize3D.png"));

		btnMaxSize.setContentAreaFilled( false );
		
		funcBtnPanel.add(btnExport);
		btnExport.setBorderPainted( false );
		btnExport.addActionListener( new BtnExportActionListener() );
		
		btnExport.setFocusPainted( false );
		btnExport.setToolTipText("Export to AVI file");
		btnExport.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25export3.png"));
		btnExport.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25export3D.png"));
		
		btnExport.setContentAreaFilled( false );
		
	
		funcBtnPanel.add( btnHelp );
		btnHelp.setFocusPainted( false );
		btnHelp.addActionListener( new BtnHelpActionListener() );
		

		btnHelp.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25help3.png"));
		btnHelp.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25help3D.png"));

		btnHelp.setContentAreaFilled( false );
		btnHelp.setBorderPainted( false );
		
		// exportInfoPanel covers exactly the rectangle of playBtnPanel: 500 wide, from 80 to 40
		// pixels above the bottom. setupExport and stopExport swap the two by visibility.
		topPanel.add( exportInfoPanel );
		exportInfoPanel.setBackground(new Color(51, 153, 153));
		topPanelLayout.putConstraint(SpringLayout.EAST, exportInfoPanel, 500, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, exportInfoPanel, 0, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.SOUTH, exportInfoPanel, -40, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, exportInfoPanel, -80, SpringLayout.SOUTH, topPanel);
		exportInfoPanel.setLayout(null);
		
		exportInfoPanel.add( btnStopExport );
		btnStopExport.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25stop3.png"));
		btnStopExport.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25stop3D.png"));
		btnStopExport.addActionListener( new BtnStopExportActionListener() );
		btnStopExport.setBorderPainted( false );
		btnStopExport.setFocusPainted( false );
		btnStopExport.setContentAreaFilled( false );
		// The export panel has a null layout, so the stop button and progress bar rely on these
		// fixed bounds.
		btnStopExport.setBounds( new Rectangle( 250, 5, 65, 30 ) );
		
		exportInfoPanel.add(progBarExport);
		progBarExport.setEnabled( false );
		progBarExport.setStringPainted( true );
		progBarExport.setString("Exporting...");
		// The bar stays indeterminate because no export progress count is kept.
		progBarExport.setIndeterminate( true );
		progBarExport.setBounds(5, 8, 200, 24);

		
		histogramLayout = new SpringLayout();
		histogramPanel.setLayout( histogramLayout );
		
		chartPanel.setLayout (null );
		// The listener forwards both clicks and mouse moves on the chart to the panel's handlers.
		chartPanel.addChartMouseListener( new ChartPanelChartMouseListener() );
		
		histogramPanel.add( chartPanel );
		histogramLayout.putConstraint(SpringLayout.SOUTH, chartPanel, 0, SpringLayout.SOUTH, histogramPanel);
		// The chart fills the histogram area below its top 60 pixels. That strip holds the camera,
		// date, hour, minute and second controls, the Find button and the search bar.
		histogramLayout.putConstraint(SpringLayout.NORTH, chartPanel, 60, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.EAST, chartPanel, 1005, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, chartPanel, 0, SpringLayout.WEST, histogramPanel);
		chartPanel.setVisible( true );
		
		Border raisedBevel = BorderFactory.createRaisedBevelBorder(); 
	    Border loweredBevel = BorderFactory.createLoweredBevelBorder(); 
	    Border compBorder = BorderFactory.createCompoundBorder(raisedBevel, loweredBevel);
		
		chartPanel.setBorder( compBorder );

		histogramPanel.add(lblCamera);
		histogramLayout.putConstraint(SpringLayout.EAST, lblCamera, 70, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, lblCamera, 13, SpringLayout.WEST, histogramPanel);
		lblCamera.setForeground(Color.WHITE);
		histogramLayout.putConstraint(SpringLayout.SOUTH, lblCamera, 35, SpringLayout.NORTH, histogramPanel);
		lblCamera.setFont(new Font("", Font.BOLD, 14));
		lblCamera.setText("Camera:");
		histogramPanel.add(comboCamera);
		histogramLayout.putConstraint(SpringLayout.EAST, comboCamera, 220, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, comboCamera, 79, SpringLayout.WEST, histogramPanel);
		comboCamera.setForeground( TEXT_COLOR );
		histogramLayout.putConstraint(SpringLayout.SOUTH, comboCamera, 39, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, comboCamera, 11, SpringLayout.NORTH, histogramPanel);
		lblCamera.setLabelFor(comboCamera);
		comboCamera.addActionListener( new ComboCameraActionListener() );
		comboCamera.setFont(new Font("", Font.BOLD, 14));
		// Because the combo is editable, getSelectedItem can return typed text rather than a list
		// item. comboCamera_actionPerformed casts it to String, which holds for both cases since
		// the items are camera name strings.
		comboCamera.setEditable(true);
		histogramPanel.add( labDate );
		labDate.setForeground( Color.WHITE );
		histogramLayout.putConstraint(SpringLayout.SOUTH, labDate, 32, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, labDate, 16, SpringLayout.NORTH, histogramPanel);
		labDate.setFont( new Font("", Font.BOLD, 14 ) );
		labDate.setText("Date/Time:");
		histogramPanel.add( comboDate );
		histogramLayout.putConstraint(SpringLayout.EAST, labDate, -5, SpringLayout.WEST, comboDate);
		histogramLayout.putConstraint(SpringLayout.WEST, labDate, 240, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.EAST, comboDate, 415, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, comboDate, 320, SpringLayout.WEST, histogramPanel);
		comboDate.addActionListener( new ComboDateActionListener() );
		histogramLayout.putConstraint(SpringLayout.SOUTH, comboDate, 39, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, comboDate, 11, SpringLayout.NORTH, histogramPanel);
		labDate.setLabelFor(comboDate);
		comboDate.setFont(new Font("", Font.BOLD, 14));
		// Editable as well. getComboDate turns typed text back into a RecordingDate through
		// selectedCam.
		comboDate.setEditable(true);
	
		histogramPanel.add( btnFind );
		histogramLayout.putConstraint(SpringLayout.EAST, btnFind, 635, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, btnFind, 555, SpringLayout.WEST, histogramPanel);
		btnFind.addActionListener( new BtnFindActionListener() );
		btnFind.setFocusPainted( false );
		histogramLayout.putConstraint(SpringLayout.SOUTH, btnFind, 40, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, btnFind, 10, SpringLayout.NORTH, histogramPanel);
		btnFind.setBorder( new EmptyBorder(0, 0, 0, 0) );
		btnFind.setContentAreaFilled( false );
		btnFind.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25find3.png"));
		btnFind.setPressedIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25find3D.png"));
		histogramPanel.add( comboHour );
		histogramLayout.putConstraint(SpringLayout.EAST, comboHour, 460, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, comboHour, 420, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.SOUTH, comboHour, 39, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, comboHour, 11, SpringLayout.NORTH, histogramPanel);

		comboHour.setForeground(TEXT_COLOR);
		comboHour.setFont(new Font("Dialog", Font.BOLD, 14));
		comboHour.setEditable(true);
		histogramPanel.add( spinnerMin );
		histogramLayout.putConstraint(SpringLayout.EAST, spinnerMin, 40, SpringLayout.EAST, comboHour);
		histogramLayout.putConstraint(SpringLayout.WEST, spinnerMin, 5, SpringLayout.EAST, comboHour);
		histogramLayout.putConstraint(SpringLayout.SOUTH, spinnerMin, 39, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, spinnerMin, 11, SpringLayout.NORTH, histogramPanel);

		// The model starts at value 0 and allows 0 to 59 in steps of 1. showImage sets it from
		// each frame's minute, and btnFind reads it back as a Number.
		SpinnerNumberModel minNumberModel = new SpinnerNumberModel();
		minNumberModel.setStepSize(new Integer(1));
		minNumberModel.setMinimum(new Integer(0));
		minNumberModel.setMaximum(new Integer(59));
        spinnerMin.setModel(minNumberModel);
        spinnerMin.setFont(new Font("", Font.BOLD, 14));
		histogramPanel.add( spinnerSec );
		histogramLayout.putConstraint(SpringLayout.EAST, spinnerSec, 40, SpringLayout.EAST, spinnerMin);
		histogramLayout.putConstraint(SpringLayout.WEST, spinnerSec, 5, SpringLayout.EAST, spinnerMin);
		histogramLayout.putConstraint(SpringLayout.SOUTH, spinnerSec, 39, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, spinnerSec, 11, SpringLayout.NORTH, histogramPanel);

		SpinnerNumberModel secNumberModel = new SpinnerNumberModel();
		secNumberModel.setStepSize(new Integer(1));
		secNumberModel.setMinimum(new Integer(0));
		secNumberModel.setMaximum(new Integer(59));
        spinnerSec.setModel(secNumberModel);
        spinnerSec.setFont(new Font("", Font.BOLD, 14));
		// The search bar stays hidden until btnFind_actionPerformed shows it. Its worker hides it
		// again in a finally block, whether or not a frame was found.
		histogramPanel.add(progBarFind);
		histogramLayout.putConstraint(SpringLayout.SOUTH, progBarFind, 40, SpringLayout.NORTH, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.NORTH, progBarFind, 0, SpringLayout.NORTH, btnFind);
		histogramLayout.putConstraint(SpringLayout.EAST, progBarFind, 815, SpringLayout.WEST, histogramPanel);
		histogramLayout.putConstraint(SpringLayout.WEST, progBarFind, 665, SpringLayout.WEST, histogramPanel);
		progBarFind.setStringPainted( true );
		progBarFind.setString("Searching...");
		progBarFind.setIndeterminate( true );
		progBarFind.setEnabled( false );
		progBarFind.setVisible( false );

		// The chart panel has a null layout, so the loading label is placed at fixed bounds. It is
		// shown while a camera loads and hidden when that load ends.
		chartPanel.add(lblLoading);
		lblLoading.setForeground(new Color(51, 153, 153));
		lblLoading.setFont(new Font("", Font.BOLD, 14));
		lblLoading.setText("Loading...");
		lblLoading.setBounds(new Rectangle(10, 15, 95, 25));
	}

	
	/**
	 * jbInit builds the widgets. The export panel starts hidden because it shares playBtnPanel's
	 * spot. Any Throwable is printed and swallowed; if jbInit throws, currentPosition is never
	 * created.
	 */
	public PlaybackPanel() {
		try {
			jbInit();
			exportInfoPanel.setVisible( false );
			currentPosition = new PositionMarker();
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	protected void setParent( PlaybackApplet parent ) {
		parentApplet = parent;
	}
	
	
	/**
	 * Set up the data source, load the camera list and select the given camera.
	 */
	public void start(boolean isStandalone, boolean useHttp, boolean isFileSystem, String ftpServer, int ftpServerPort, String recRoot, String ftpAltHost, 
				String ftpUsername, String ftpPassword, String camName, String cameraIp, String camUsername, String camPassword) {
		// The camera credentials are kept only for the Basic authentication header that the live
		// poll sends in standalone mode. startCamIp is preferred over the delegator's lookup while
		// no camera load has completed.
		isStandAlone = isStandalone;
		this.camUsername = camUsername;
		this.camPassword = camPassword;
		startCamIp = cameraIp;

		btnBack.setVisible(false);
		imagePanel.init( true );
		// Standalone mode has no live view, so its image, toggle and caption are hidden and never
		// initialised.
		if (isStandalone) {
			liveImagePanel.setVisible(false);
			btnPlayLive.setVisible(false);
			liveViewLabel.setVisible(false);
		} else {
			liveImagePanel.init( false );
		}

		// getRootPane is null until the panel sits inside a window or applet, so start must run
		// after the panel has been added. Clearing the default button means Enter presses no
		// button in this root pane.
		getRootPane().setDefaultButton(null);

		dataDelegator = new DataDelegator(isStandalone, useHttp, isFileSystem);
		
		try {
			// If setup throws DataBrokerSetupException, neither histogramMgr nor the camera list
			// is set up and no camera is selected. In standalone mode the parent frame is then
			// disposed after the message.
			dataDelegator.setup(ftpServer, ftpServerPort,  recRoot,  ftpAltHost, ftpUsername, ftpPassword, camName, cameraIp, camUsername, camPassword);
			histogramMgr = new HistogramManager( chartPanel, dataDelegator );

			List<String> camList = dataDelegator.getCameras();
			Logger.log("Found " + camList.size() + " cameras on the server");
			// Adding the first item to the empty combo selects it and fires an action event, which
			// comboCamera_actionPerformed ignores because initDone is still false.
			addCameras( camList );

			setSelectedCamera(camName);

		} catch (DataBrokerSetupException e) {
			e.printStackTrace();
			ShowMessageBox("Playback setup error: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
			
			if (isStandAlone && parentApplet != null) {
			   JFrame parentFrame = parentApplet.getParentFrame();  
			   if (parentFrame != null) {
				   parentFrame.dispose();
			   }	
			}
		}
	}
	
	
/**
 * Stop playback and live play, then stop the data delegator.
 */
	protected void stop() {
		// Pausing first stops the delegator's frame fetch and cancels the worker, then the live
		// task, and only then the delegator. All three calls need the delegator built by start.
		btnPause_actionPerformed(null);
		stopLivePlay();
		dataDelegator.stop();
	}
	

	/**
	 * Returns null until a camera has been found in the list.
	 */
	protected String getCurrentCam() {
		if (selectedCam != null) return selectedCam.getName();
		return null;
	}
	
	
/**
 * Select the given camera, start its live view and load its latest recorded frame.
 * 
 */
	private void setSelectedCamera(String cameraName) {
		// The previous camera's live poll is stopped before anything else changes.
		stopLivePlay();
		// initDone is still true if the previous load finished, so isStartCamera is true only
		// while no load has completed. Clearing initDone keeps the combo listeners quiet until
		// this worker's done() sets it again.
		boolean isStartCamera = !initDone;
		initDone = false;
		imagePanel.toggleLoadingLabel(true);
		liveImagePanel.toggleLoadingLabel(true);
		lblLoading.setVisible(true);

		String selectedCamName = cameraName;
		lblCamName.setText( selectedCamName );
		
		int camCount = comboCamera.getItemCount();
		int selectedIndex = 0;
		boolean camInList = false;
		// The search stops at the first case-insensitive match and adopts the list's spelling. For
		// example, "cam1" matches the item "Cam1", and the camera is then handled as "Cam1".
		for(int i=0; i<camCount && !camInList; i++) {
			String camItem = (String)comboCamera.getItemAt(i);
			if (selectedCamName.equalsIgnoreCase(camItem)) {
				camInList = true;
				selectedIndex = i;
				selectedCamName = camItem;
			}
		}
		if (!camInList) {
			ShowMessageBox("Did not find recordings for camera " + cameraName + ". Please make sure you have provided the correct camera name.", JOptionPane.ERROR_MESSAGE);
			setCursor(Cursor.getDefaultCursor());
			return;
		}
		// Selecting the index fires an action event, which is ignored because initDone is false.
		comboCamera.setSelectedIndex( selectedIndex );
		
		
		selectedCam = new CameraInfo(selectedCamName, dataDelegator);
		final String camName = selectedCamName;
		if (dataDelegator != null) {
			// compareToIgnoreCase("") != 0 is true for any non-blank trimmed string, so a given
			// start address wins only on the first load. Later loads ask the delegator for the
			// camera's address.
			if (isStartCamera && startCamIp != null && startCamIp.trim().compareToIgnoreCase("") != 0) {
				selectedCam.setDnsNameOrIp(startCamIp);
			} else {
				selectedCam.setDnsNameOrIp( dataDelegator.getIpForCam(selectedCamName) );
			}
			if (!isStandAlone) {
				dataDelegator.closeCurrentRecording(selectedCam);
				startLivePlay();
			}
			
			liveImagePanel.setCursor(Cursor.getDefaultCursor());
			// The worker finds the newest minute file off the event thread, publishes early so the
			// date and hour combos fill before the search ends, and decodes that file's last
			// frame. done() shows the frame and finishes initialisation.
			SwingWorker<ImageWrapper, ImageWrapper> myWorker = new SwingWorker<ImageWrapper, ImageWrapper>() {
				RecordingDate lastDate = null;
				MinuteFileInfo minFileInfo = null;
					
				@Override
				public ImageWrapper doInBackground (){
					Thread workerThread = Thread.currentThread();
					Logger.log("setSelectedCamera worker thread id: " + workerThread.getId() + ", priority: " + workerThread.getPriority());
					NavigableSet<RecordingDate> recordingDates = dataDelegator.getRecordingDates(selectedCam);
					// With no recording dates the worker returns at once. done() then sees no
					// minute file and reports that nothing was recorded.
					if (recordingDates == null || recordingDates.size() <= 0) return null;
					selectedCam.setRecordingDates(recordingDates);
					
					lastDate = recordingDates.last();
					// Hour details are fetched only when the date's hour list is marked
					// incomplete, both here and for each earlier date the search falls back to.
					if (!lastDate.isHourListComplete()) {
						dataDelegator.getRecHoursDetails(selectedCam, lastDate);
					}
					currentPosition.setRecDate( lastDate );
					// The published value is ignored. process refills the combos from selectedCam
					// and lastDate.
					publish((ImageWrapper) null); // to display dates and hours
					
					// try the latest date first
					while (minFileInfo == null && lastDate != null) {
						if (!lastDate.isHourListComplete()) {
							dataDelegator.getRecHoursDetails(selectedCam, lastDate);
						}
						NavigableSet<Integer> recHours = dataDelegator.getRecHours(camName, lastDate);
						if (recHours == null || recHours.size() <= 0) {
							recordingDates = recordingDates.headSet(lastDate, false);
						} else {
							Integer lastHour = recHours.last();
							// try the latest hour first
							while (minFileInfo == null && lastHour != null) {
								SimpleHourInfo simpleHInfo = lastDate.getSimpleHourInfo(lastHour);
								HourInfo hInfo = dataDelegator.getHourInfo(camName, lastDate.getDateDirName(), simpleHInfo);
								if (hInfo != null && hInfo.getMinFileCount() > 0) {
									// The last minute file of the hour is the newest one in it.
									minFileInfo = hInfo.getMinuteFile(hInfo.getMinFileCount()-1);
								}
								if (minFileInfo == null) {
									lastHour = recHours.lower(lastHour);
								}
							}
						}
						if (minFileInfo == null)  {
							RecordingDate tempLastDate = recordingDates.lower(lastDate);
							if (tempLastDate != null) {
								lastDate = tempLastDate;
							} else {
								break; // no earlier date holds a minute file
							}
						}
					}
					
					if (minFileInfo != null) {
						Logger.log("Last minute file: " + minFileInfo + ". ");
						selectedCam.setSelectedDate( lastDate );
						currentFrameMinFile = minFileInfo;
						// The frame info list is loaded before getFrameCount and getFrameInfo are
						// used, as the export path also does.
						dataDelegator.retrieveFrameInfoList(camName, minFileInfo);
						FrameDataPacket data = dataDelegator.getFrameBytes(camName, minFileInfo, minFileInfo.getFrameCount()-1);
						byte[] bytes = data.getFrameBytes();
						int totalBytes = data.getTotalBytes();
						// The last frame ends 4 bytes before the end of the packet. With
						// totalBytes 50000 and a frame of 12000 bytes, the frame is read from
						// offset 37996 up to 49996.
						int startPos = totalBytes - 4;
						FrameInfo fInfo = minFileInfo.getFrameInfo(data.getEndIndexNum());
						Logger.log("Last frame: " + fInfo.getTimestamp());
						int frameLen = fInfo.getFrameSize();
						
						// jpg is last frame in minute file
						InputStream in = new  ByteArrayInputStream(bytes, startPos - frameLen, frameLen);
						BufferedImage frameImage = null;
						try {
							// A decoding failure is only printed. The wrapper is then built with a
							// null image.
							frameImage = ImageIO.read(in);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						ImageWrapper img = new ImageWrapper( frameImage, minFileInfo.getRawRecDate(), minFileInfo.getHour(), fInfo.getTimestamp(), minFileInfo.getType(), minFileInfo.getEventIndex() );
						return img;
					}
				
					return null;
				}
					
				// Rebuilding comboDate fires its action events, which comboDate_actionPerformed
				// only logs while initDone is false. The hours come from lastDate's own map rather
				// than the delegator.
				public void process(List<ImageWrapper> images) {
					comboDate.removeAllItems();
					for (RecordingDate aDate : selectedCam.getRecordingDates()) {
						comboDate.addItem(aDate);
					}
					comboDate.setSelectedItem( lastDate );
					
					comboHour.removeAllItems();
					NavigableMap<Integer, SimpleHourInfo> recHours = lastDate.getRecHours();
					if (recHours != null) {
						for (Integer key : recHours.keySet()) {
							comboHour.addItem(key);
						}
					}
				}
					
				@Override
				protected void done() {
					try {
						if (minFileInfo != null) {
							FrameTimestamp endTime = minFileInfo.getEndTime();
							lblCurrentType.setText(String.format("%s %s:%s:%s.%s", lastDate.getDateDisplayString(), minFileInfo.getHour(),
									endTime.getMinute(), endTime.getSecond(), endTime.getMilliSec()));
							ImageWrapper img = get();
							showImage(img);
							setCursor(Cursor.getDefaultCursor());
							histogramMgr.setCursor(Cursor.getDefaultCursor());
							histogramMgr.updateCurrentFrameMarker(currentPosition);
							histogramMgr.highlightEvent(lastDate.getDate(), lastDate.getMonth(), lastDate.getYear(), minFileInfo.getHour(), img.getEventIndex()+1);
						} else {
							ShowMessageBox("No recordings found for " + selectedCam.getName(), JOptionPane.INFORMATION_MESSAGE);
						}
						lblLoading.setVisible(false);
						imagePanel.toggleLoadingLabel(false);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						// An exception thrown inside doInBackground, such as a failed fetch,
						// arrives here wrapped. It hides the loading labels and reports a read
						// error.
						e.printStackTrace();
						lblLoading.setVisible(false);
						imagePanel.toggleLoadingLabel(false);
						showReadError();
					}
					
					// initDone becomes true only here. From now on the camera and date combos
					// react to the user.
					if (!initDone ) {
						parentApplet.showStat("Playback Applet started.");
						imagePanel.setZoomCursor();
					}
					initDone = true;
				}
			};
			myWorker.execute();
		} else {
			ShowMessageBox("There are no recordings for " + selectedCamName +".", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	
	// the date picked in the date list; a typed date is a String
	private RecordingDate getComboDate() {
		Object dateItem = comboDate.getSelectedItem();
		return (dateItem instanceof RecordingDate) ? (RecordingDate) dateItem : selectedCam.getRecDateFromDisplayString(String.valueOf(dateItem).trim());
	}
	
	
	/**
	 * The dialog title depends on standalone mode. showMessageDialog is modal, so the caller,
	 * normally the event thread, waits until it is dismissed.
	 */
	private void ShowMessageBox(String message, int messageType) {
		String title = isStandAlone ? "IQmedia Player" : "IQrecorder";
		JOptionPane.showMessageDialog(this, message, title, messageType);
		
	}
	
	// a playback, export or frame lookup ended on a read error
	private void showReadError() {
		ShowMessageBox("Failed to read the recordings of " + selectedCam.getName() + ".", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The icon shows the next action: the stop image while live play runs, the play image once it
	 * has stopped.
	 */
	protected void btnPlayLive_actionPerformed(ActionEvent arg0) {
		if (isPlayingLive) {
			stopLivePlay();
			btnPlayLive.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25Play3.png"));
		} else {
			startLivePlay();
			btnPlayLive.setIcon(SwingResourceManager.getIcon(PlaybackPanel.class, "Image/25StopLive3.png"));
		}
	}


	/**
	 * These accessors are read by the live-play task on its own thread.
	 */
	private boolean GetIsStandAlone() {
		return this.isStandAlone;
	}

	private String GetCamUsername() {
		return this.camUsername;
	}

	private String GetCamPassword() {
		return this.camPassword;
	}
	
	
 /**
* Start playing live stream for the current selected camera.
* A frame is fetched from the camera's web server and displayed once a second.
* 
*/
	private void startLivePlay() {
		// Without an address live play does not start, and isPlayingLive stays false.
		final String camIp = selectedCam.getDnsNameOrIp();
		if (camIp == null || camIp.length() == 0) {
			Logger.log("Cannot play live stream. No camera IP or DNS provided.");
			return;
		}
		Logger.log("Starting live play for camera at IP address: " + camIp);

		isPlayingLive = true;
		liveplayCancelled = false;
		// A new single-thread executor is made for each start. Shutting it down right after submit
		// lets its thread end as soon as the task returns.
		ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable task = new Runnable() {
				public void run() {
				Thread livePlayThread = Thread.currentThread();
				Logger.log("####livePlayThread id: " + livePlayThread.getId() + ", current priority:" + livePlayThread.getPriority());
				livePlayThread.setPriority(Thread.MIN_PRIORITY);
				Logger.log("####livePlayThread new priority:" + livePlayThread.getPriority());
				URL url;
				HttpURLConnection conn = null;
				InputStream inStream = null;
				try {
					// The requested image size is the live panel's size at this moment. Resizing
					// the panel later does not change the URL.
					url = new URL( String.format("http://%s/now.jpg?wdw=%s?wdh=%s?ov=0", camIp, liveImagePanel.getWidth(), liveImagePanel.getHeight()) );
					Logger.log("Live video url: " + url);
					while (!liveplayCancelled) {
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						// In standalone mode each request carries a Basic header:
						// "username:password" encoded to Base64 from the platform-charset bytes.
						if (GetIsStandAlone()) {
							Base64.Encoder encoder = Base64.getEncoder();
							String userPw = GetCamUsername() + ":" + GetCamPassword();
							String credential = encoder.encodeToString(userPw.getBytes());
							conn.setRequestProperty("Authorization", "Basic " + credential);
						}
						conn.connect();
						inStream = conn.getInputStream();
						// ImageIO.read returns null for data it cannot decode, and that null is
						// passed on to the display.
						BufferedImage img = ImageIO.read( inStream ); 
						inStream.close();
						displayLiveFrame(img);
						// One frame about every second, plus the request time. The interrupt from
						// stopLivePlay's cancel(true) lands here and ends the task.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return; // live play stopped
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} finally {
					// Only the stream and connection of the last loop pass are still referenced
					// here.
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		liveplayTask = executor.submit(task);
		executor.shutdown(); // the thread ends with the task

	}

	
	private void stopLivePlay() {
		// The flag is set before the interrupt. If the interrupt arrives while the thread is
		// outside sleep, the loop still stops at its next check.
		liveplayCancelled = true;
		if (liveplayTask != null) {
			liveplayTask.cancel(true);
		}
		isPlayingLive = false;
		Logger.log("Live play stopped");
	}
	
	
	/**
	 * Called on the live executor thread. invokeLater moves the Swing calls onto the event thread.
	 */
	private void displayLiveFrame(BufferedImage img) {
		final BufferedImage frameImg = img;
		Runnable displayTask = new Runnable() {
			public void run() {
				liveImagePanel.toggleLoadingLabel( false );
				liveImagePanel.displayImage( frameImg );
			}
		};
		SwingUtilities.invokeLater(displayTask);
	}
		
	// Live play based on a SwingWorker
	private void startLivePlayOrig() {
		// Same polling as startLivePlay, run on a SwingWorker. publish hands frames to process on
		// the event thread, which may receive several at once and shows them in order. The loop
		// checks isCancelled once per pass, and an interrupt during sleep is printed and the loop
		// goes on.
		final String camIp = selectedCam.getDnsNameOrIp();
		if (camIp == null || camIp.length() == 0) {
			Logger.log("Cannot play live stream. No camera IP or DNS provided.");
			return;
		}
		Logger.log("Starting live play for camera at IP address: " + camIp);

		isPlayingLive = true;
		livePlayWorker = new SwingWorker<Image, BufferedImage>() {
			
			@Override
			public Image doInBackground () {
				Thread livePlayThread = Thread.currentThread();
				Logger.log("####livePlayThread id: " + livePlayThread.getId() + ", current priority:" + livePlayThread.getPriority());
				livePlayThread.setPriority(Thread.MIN_PRIORITY);
				Logger.log("####livePlayThread new priority:" + livePlayThread.getPriority());
				URL url;
				HttpURLConnection conn = null;
				InputStream inStream = null;
				try {
					url = new URL( String.format("http://%s/now.jpg?wdw=%s?wdh=%s?ov=0", camIp, liveImagePanel.getWidth(), liveImagePanel.getHeight()) );
					Logger.log("Live video url: " + url);
					while (!isCancelled()) {
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						if (GetIsStandAlone()) {
							Base64.Encoder encoder = Base64.getEncoder();
							String userPw = GetCamUsername() + ":" + GetCamPassword();
							String credential = encoder.encodeToString(userPw.getBytes());
							conn.setRequestProperty("Authorization", "Basic " + credential);
						}
						conn.connect();
						inStream = conn.getInputStream();
						
						BufferedImage img = ImageIO.read( inStream ); 
						publish(img);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				return null;
			}
			
			@Override
			public void process( List<BufferedImage> img ) {
				liveImagePanel.toggleLoadingLabel( false );
				for (BufferedImage frameImage : img) {
					liveImagePanel.displayImage( frameImage );		
				}
			}
		};
		

		livePlayWorker.execute();
	}

	private void stopLivePlayOrig() {
		if (livePlayWorker != null) {
			// cancel(false) does not interrupt. Once cancel has returned, isDone already reports
			// true, so the wait loop ends without waiting for the request in progress.
			livePlayWorker.cancel( false );
			while (!livePlayWorker.isDone()) {
				try {
					Thread.sleep( 100 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		isPlayingLive = false;
		Logger.log("Live play stopped");
	}
	
	
	/**
	 * Camera names are added in list order.
	 */
	public void addCameras(List<String> camList) {
		for (String cam : camList) {
			comboCamera.addItem( cam );
		}
	}

	
	/**
	 * Each listener class below only forwards its event to the matching handler method. That lets
	 * other code call handlers directly, as btnPause_actionPerformed(null) is called throughout.
	 */
	private class BtnPlaybackActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnPlayback_actionPerformed(e);
		}
	}

	private class ComboCameraActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			comboCamera_actionPerformed(e);
		}
	}

	private class BtnPauseActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnPause_actionPerformed(e);
		}
	}

	private class BtnPlayLiveActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnPlayLive_actionPerformed(arg0);
		}
	}

	private class BtnHelpActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnHelp_actionPerformed(e);
		}
	}

	private class BtnPrevFrameActionListener  implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnPrevFrame_actionPerformed(arg0);
		}
	}

	private class BtnPlayActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnPlay_actionPerformed(arg0);
		}
	}

	private class BtnNextFrameActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnNextFrame_actionPerformed(arg0);
		}
	}

	private class BtnPlaybackEventsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnPlaybackEvents_actionPerformed(arg0);
		}
	}

	private class BtnPlayEventsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnPlayEvents_actionPerformed(e);
		}
	}
	
	private class BtnSaveActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnSave_actionPerformed(arg0);
		}
	}
	
	private class BtnFullviewActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnFullview_actionPerformed(arg0);
		}
	}

	private class BtnMaxSizeActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnMaxSize_actionPerformed(e);
		}
	}

	private class BtnBackActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnBack_actionPerformed(arg0);
		}
	}
	
	private class BtnExportActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnExport_actionPerformed(e);
		}
	}
	
	private class BtnStopExportActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnStopExport_actionPerformed(arg0);
		}
	}
	
	private class ChartPanelChartMouseListener implements ChartMouseListener {
		public void chartMouseClicked(ChartMouseEvent arg0) {
			chartPanel_chartMouseClicked(arg0);
		}
		public void chartMouseMoved(ChartMouseEvent arg0) {
			chartPanel_chartMouseMoved(arg0);
		}
	}
	
	private class BtnFindActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			btnFind_actionPerformed(arg0);
		}
	}
	
	private class ComboDateActionListener implements ActionListener {
		public void actionPerformed(ActionEvent arg0) {
			comboDate_actionPerformed(arg0);
		}
	}
	
	
	protected void comboCamera_actionPerformed(ActionEvent e) {
		// Reacts only after a load has finished. Selections made while loading, including the
		// panel's own setSelectedIndex, are ignored.
		if (initDone) {
			String camName = (String) comboCamera.getSelectedItem();
			setSelectedCamera( camName );
		}
	}

	
/**
 * Populate the comboHour with hours of recordings for the selected date.
 * 
 * @param arg0
 */
	protected void comboDate_actionPerformed(ActionEvent arg0) {
		Logger.log("comboDate_actionPerformed initDone: " + initDone);
		// The command is read and then reset, so a NoPause mark from showImage applies to exactly
		// one event.
		String actionCmd = arg0.getActionCommand();
		comboDate.setActionCommand("");
		if (initDone && !actionCmd.equalsIgnoreCase(this.ACTION_COMMAND_NO_PAUSE)) {
			// A date chosen by the user pauses playback and clears the hours. A worker then loads
			// the hours off the event thread, fills comboHour in done() and restores the cursor.
			// Errors are only logged and leave the hour list empty.
			btnPause_actionPerformed(null);
			comboHour.removeAllItems();
			Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			setCursor(waitCursor);
			SwingWorker<NavigableSet<Integer>, Object> myworker = new SwingWorker<NavigableSet<Integer>, Object>() {
				@Override
				protected NavigableSet<Integer> doInBackground() throws Exception {
					RecordingDate recDate = getComboDate();
					NavigableSet<Integer> recHours = dataDelegator.getRecHours(selectedCam.getName(), recDate);
					return recHours;
				}
	
				@Override
				protected void done() {
					try {
						NavigableSet<Integer> recHours = get();
						if (recHours != null) {
							for (Integer hr : recHours) {
								comboHour.addItem(hr);
							}
						}
					} catch (InterruptedException e) {
						Logger.log( e.getMessage() );
					} catch (ExecutionException e) {
						Logger.log( e.getMessage() );
					}
					setCursor(Cursor.getDefaultCursor());
				}
			};
			myworker.execute();
		}
	}

	
	protected void btnPlayback_actionPerformed(ActionEvent e) {
		btnPause_actionPerformed( null );
		// Both minute-file markers are cleared. This worker sets currentFrameMinFile again from
		// each packet.
		currentEventMinFile = null;
		currentFrameMinFile = null;
		
		if (selectedCam != null) {
			imagePanel.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			playbackWorker = new SwingWorker<ImageWrapper, ImageWrapper>() {
				
				@Override
				public ImageWrapper doInBackground() {
					// Backward packets start from currentPosition. takePacket returning null ends
					// the worker, and done() then reports why.
					dataDelegator.startGetFrameData(true, selectedCam, currentPosition);
					
					int packetCount = 0;
					while (!isCancelled()) {
						FrameDataPacket data = dataDelegator.takePacket();
						if (data == null) { 
							Logger.log("Play backward: No more data in bucket.");
							return null;
						}
						packetCount++;
						Logger.log("Packet " + packetCount + "\n");
						
						try {
							byte[] bytes = data.getFrameBytes();
							int totalBytes = data.getTotalBytes();
							// Offsets run from the end toward the front. For frames of 1000 and
							// 1200 bytes in a 2216-byte packet, the later frame is read from 1012
							// to 2212. The offset then drops by 1200 + 8 to 1004, and the earlier
							// frame is read from 4 to 1004.
							int startPos = totalBytes - 4;	// jpg is last frame in minute file
							MinuteFileInfo minFileInfo = data.getMinFileInfo();
							currentFrameMinFile = minFileInfo;
							
							// Within a packet, frames are shown from the highest index down to the
							// lowest.
							for (int i=data.getEndIndexNum(); i >= data.getStartIndexNum() && !isCancelled(); i--) {
								FrameInfo currentFrameInfo = minFileInfo.getFrameInfo(i);
								int frameLen = currentFrameInfo.getFrameSize();
								FrameTimestamp ts = currentFrameInfo.getTimestamp();
								System.gc();
								InputStream in = new  ByteArrayInputStream(bytes, startPos - frameLen, frameLen);
								BufferedImage img = null;
								try {
									img = ImageIO.read(in);
								} catch (Exception ex) {
									Logger.log(ex.getMessage());
								}
								if (img != null) {
									ImageWrapper imgWrapper = new ImageWrapper( img, minFileInfo.getRawRecDate(), minFileInfo.getHour(), ts, minFileInfo.getType(), minFileInfo.getEventIndex() );
									if (!isCancelled()) {
										publish(imgWrapper);
										try {
												// Sleeping for each frame's recorded pause keeps the
												// original timing. The interrupt from btnPause's
												// cancel(true) ends the worker here.
												Thread.sleep(currentFrameInfo.getFramePauseTime());
												startPos -= frameLen + 8;
										} catch (InterruptedException e) {
											Logger.log("Playback: Interrupted while pausing for previous frame.");
											return null;
										}
									}
								} else {
									Logger.log("Failed to read stream into buffered image.");
									// An unreadable frame is skipped, but the offset still moves
									// back so the next frame stays aligned.
									startPos -= frameLen + 8;
								}
							} 
						} catch (Exception ex) {
							ex.printStackTrace(); 
						} 
					}
					return null;
				}
				
				@Override
				public void process(List<ImageWrapper> images ) {
					// The zoom cursor replaces the wait cursor once frames start arriving.
					imagePanel.setZoomCursor();
					for (ImageWrapper imgWrapper : images) {
						try {
							showImage(imgWrapper);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
						
				@Override
				protected void done() {
					// done() also runs after a pause, because cancelling completes the worker. The
					// isCancelled checks keep pauses silent, and a read failure takes precedence
					// over the end-of-recordings message.
					Logger.log("#### Playback done(). dataDelegator.noMorPackets: " + dataDelegator.noMoreRecordings() + ", isCancelled: " + isCancelled());
					if (dataDelegator.readFailed() && !isCancelled()) {
						showReadError();
					} else if (dataDelegator.noMoreRecordings() && !isCancelled() ) {
						ShowMessageBox("Reached beginning of all recordings for " + selectedCam.getName(), JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};
			playbackWorker.execute();
		}		
	}

	
	protected void btnPlay_actionPerformed(ActionEvent arg0) {
		btnPause_actionPerformed( null );
		currentEventMinFile = null;
		currentFrameMinFile = null;
		
		if (selectedCam != null) {
			imagePanel.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			
			playbackWorker = new SwingWorker <ImageWrapper, ImageWrapper >() {
			
				@Override
				public ImageWrapper doInBackground() {
					// Forward packets start from currentPosition and are read front to back.
					dataDelegator.startGetFrameData(false, selectedCam, currentPosition);
					
					int packetCount = 0;
					while (!isCancelled()) {
						FrameDataPacket data = dataDelegator.takePacket();
						packetCount++;
						if (data == null) { 
							Logger.log("Play forward: No more data in bucket.");
							return null;
						}
	
						try {
							byte[] bytes = data.getFrameBytes();
							// Each later frame starts 8 bytes after the previous one ends. With
							// frames of 1000 and 1200 bytes, they are read from 4 to 1004 and from
							// 1012 to 2212.
							int startPos = 4;	// first frame follows the 4-byte header
							
							MinuteFileInfo minFileInfo = data.getMinFileInfo();
							currentFrameMinFile = minFileInfo;
	
							for (int i=data.getStartIndexNum(); i <= data.getEndIndexNum() && !isCancelled(); i++) {
								FrameInfo currentFrameInfo = minFileInfo.getFrameInfo(i);
								int frameLen = currentFrameInfo.getFrameSize();
								FrameTimestamp ts = currentFrameInfo.getTimestamp();
								System.gc();
								
								InputStream in = new  ByteArrayInputStream(bytes, startPos, frameLen);
								BufferedImage img = ImageIO.read(in);
								ImageWrapper imgWrapper = new ImageWrapper( img, minFileInfo.getRawRecDate(), minFileInfo.getHour(), 
										ts, minFileInfo.getType(), minFileInfo.getEventIndex() );
								if (!isCancelled()) {
									publish(imgWrapper);
							
									try {
										Thread.sleep(currentFrameInfo.getFramePauseTime());
										startPos += frameLen + 8;
									} catch (InterruptedException e) {
										Logger.log("Interrupted while pausing for next frame.");
										return null;
									}
								}
							} 
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					return null;
				}
					
				public void process(List<ImageWrapper> images) {
					imagePanel.setZoomCursor();
					if (images != null) {
						for (ImageWrapper imgWrapper : images) {
							showImage(imgWrapper);
						}
					}
	
				}
				
				@Override
				protected void done() {
					if (dataDelegator.readFailed() && !isCancelled()) {
						showReadError();
					} else if (dataDelegator.noMoreRecordings() && !isCancelled()) {
						ShowMessageBox("Reached end of all recordings for " + selectedCam.getName(), JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};
			
			playbackWorker.execute();
		}
	}

	
	protected void btnPause_actionPerformed(ActionEvent e) {
		// The delegator is told to stop first, so it fetches no more packets. Then the worker is
		// interrupted. Once cancel has returned, isDone is true, so the wait loop rarely sleeps;
		// the worker loops guard publish with isCancelled. Needs the delegator created by start.
		dataDelegator.stopGetFrameData();
		if (playbackWorker != null) {
			playbackWorker.cancel( true );
			while (!playbackWorker.isDone()) {
				try {
					Thread.sleep( 200 );
				} catch (InterruptedException ex)  {
				}
			}
		}
	}
	

	/**
	 * Fetches one packet just before or after the current frame, based on currentFrameMinFile and
	 * currentPosition. createImageWrapper decodes only that packet's last frame. A null result
	 * means there is no earlier or later recording.
	 */
	private void playFrame(final boolean backward) {
		btnPause_actionPerformed(null);
		if (selectedCam != null) {
			playbackWorker = new SwingWorker<ImageWrapper, ImageWrapper> () {
				@Override
				public ImageWrapper doInBackground() {
					FrameDataPacket data = null;
					if (backward) {
						data = dataDelegator.getFrameDataBefore(selectedCam, currentFrameMinFile, currentPosition);
					} else {
						data = dataDelegator.getFrameDataAfter(selectedCam, currentFrameMinFile, currentPosition);
					}
					return createImageWrapper(data);
				}
				
				@Override
				protected void done() {
					try {
						ImageWrapper imgWrapper = get();
						if (imgWrapper == null) {
							String msg = "Reached the end of all recordings for " + selectedCam.getName();
							if (backward) {
								msg = "Reached the beginning of all recordings for " + selectedCam.getName();
							}
							ShowMessageBox(msg, JOptionPane.INFORMATION_MESSAGE);
						} else {
							showImage(imgWrapper);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
						showReadError();
					}
				}		
			};
			playbackWorker.execute();
		}		
	}

	
	protected void btnNextFrame_actionPerformed(ActionEvent arg0) {
		playFrame(false);
	}

	
	protected void btnPrevFrame_actionPerformed(ActionEvent arg0) {
		playFrame(true);
	}

	
	/**
	 * Searches for the previous or next event starting from currentEventMinFile and shows a status
	 * line until the first frame arrives. Only one packet is taken, and the worker replays it with
	 * a one-second gap between passes until it is cancelled.
	 */
	private void playEvents(final boolean backward) {
		btnPause_actionPerformed(null);
		currentFrameMinFile = null;

		parentApplet.showStat("Searching for " + (backward ? "previous" : "next") + " event...");
		
		if (selectedCam != null) {
			playbackWorker = new SwingWorker <ImageWrapper, ImageWrapper> () {		// to download and display video in background
				
				@Override
				public ImageWrapper doInBackground() {
					dataDelegator.startGetEventFrameData(backward, currentEventMinFile, selectedCam, currentPosition);
					FrameDataPacket data = dataDelegator.takePacket();
					
					if (data == null) { 
						Logger.log("no event data packet.");
					} else if (!isCancelled()) {
						currentEventMinFile = data.getMinFileInfo();
						currentFrameMinFile = currentEventMinFile;
						while (!isCancelled()) {
							extractImage( data );
							
							try {
								// Interrupts are swallowed here and in extractImage. The loops end
								// through their isCancelled checks after cancel(true) cuts a sleep
								// short.
								Thread.sleep( 1000 );
							} catch (InterruptedException e) {
							}			
						}
					}
					
					return null;
				}		// doInBackground()
				
				
				// Uses the same forward offsets as btnPlay_actionPerformed: start at 4 and advance
				// by frameLen + 8. Each pass restarts at the packet's first frame.
				private void extractImage(FrameDataPacket data) {
					try {
						byte[] bytes = data.getFrameBytes();
						int startPos = 4;	
						
						MinuteFileInfo minFileInfo = data.getMinFileInfo();

						for (int i=data.getStartIndexNum(); i <= data.getEndIndexNum() && !isCancelled(); i++) {
							FrameInfo currentFrameInfo = minFileInfo.getFrameInfo(i);
							int frameLen = currentFrameInfo.getFrameSize();
							FrameTimestamp ts = currentFrameInfo.getTimestamp();
							InputStream in = new  ByteArrayInputStream(bytes, startPos, frameLen);
							BufferedImage img = ImageIO.read(in);
							ImageWrapper imgWrapper = new ImageWrapper( img, minFileInfo.getRawRecDate(), minFileInfo.getHour(), 
									ts, minFileInfo.getType(), minFileInfo.getEventIndex() );
							
							publish(imgWrapper);
							
							try {
								Thread.sleep(currentFrameInfo.getFramePauseTime());
							} catch (InterruptedException e) {
							}	
							startPos += frameLen + 8;
						} 
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} 
				}
				
				public void process(List<ImageWrapper> images) {
					// The first batch of frames clears the status line.
					parentApplet.showStat("");
					for (ImageWrapper imgWrapper : images) {
						showImage(imgWrapper);
					}
				}
				
				@Override
				protected void done() {
					Logger.log("#### PlayEvent done(). dataDelegator.noMorPackets: " + dataDelegator.noMoreRecordings() + ", isCancelled: " + isCancelled());
					if (dataDelegator.readFailed() && !isCancelled()) {
						showReadError();
					} else if ( dataDelegator.noMoreRecordings() && !isCancelled() ) {
						ShowMessageBox(selectedCam.getName() + ": no more event recordings beyond this point.", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};
			
			playbackWorker.execute();
		}
	}
	

	protected void btnPlaybackEvents_actionPerformed(ActionEvent arg0) {
		playEvents( true );
	}

	
	protected void btnPlayEvents_actionPerformed(ActionEvent e) {
		playEvents( false );
	}

	
	/**
	 * Decodes only the frame at the packet's end index, which ends 4 bytes before the packet end.
	 * Returns null for a null packet or when decoding throws. It also sets currentFrameMinFile, on
	 * whichever thread calls it.
	 */
	private ImageWrapper createImageWrapper(FrameDataPacket data) {
		ImageWrapper imgWrapper = null;
		if (data != null) {
			byte[] bytes = data.getFrameBytes();
			int totalBytes = data.getTotalBytes();
			int startPos = totalBytes - 4;	// jpg is last frame in minute file
			
			MinuteFileInfo minFileInfo = data.getMinFileInfo();
			currentFrameMinFile = minFileInfo;
			
			FrameInfo fInfo = minFileInfo.getFrameInfo(data.getEndIndexNum());
			Logger.log("Frame time:" + fInfo.getTimestamp());
			int frameLen = fInfo.getFrameSize();
			InputStream in = new  ByteArrayInputStream(bytes, startPos - frameLen, frameLen);
			BufferedImage img = null;
			try {
				img = ImageIO.read(in);
				imgWrapper = new ImageWrapper( img, minFileInfo.getRawRecDate(), minFileInfo.getHour(), fInfo.getTimestamp(), minFileInfo.getType(), minFileInfo.getEventIndex() );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imgWrapper;
	}
	
	
	protected void btnHelp_actionPerformed(ActionEvent e) {
		// The help window is created once, with a page that depends on standalone mode. Later
		// clicks reuse it and bring it to the front.
		if (helpWindow == null) {
			if (!isStandAlone) {
				helpWindow = new HelpWindow("Playback", "playbackhelp.html");
			} else {
				helpWindow = new HelpWindow("IQmedia Player", "playbackhelpStandalone.html");
			}
		}
		helpWindow.setVisible(true);
		helpWindow.toFront();
	}

	
	/**
	 * The sink for every recorded frame: it remembers and displays the image, moves
	 * currentPosition, syncs the date, hour, minute and second controls, and updates the histogram
	 * and labels. While exporting, it also writes the frame to the AVI file or ends the export.
	 */
	private void showImage(ImageWrapper img) {
		if (img == null) {
			Logger.log("ShowImage. img is null");
			return;
		}
		
		currentImage = img;
		imagePanel.displayImage(img.getImage());
		
		FrameTimestamp ts = img.getTimestamp(); 
		String displayDate = img.getDisplayDateStr();
		int hr = img.getHour();
		int min = ts.getMinute();
		int sec = ts.getSecond();
		
		RecordingDate imageDate = selectedCam.getRecDateFromDisplayString( displayDate );
		currentPosition.setHour( hr );
		currentPosition.setTimestamp( ts );
		if (imageDate != null && imageDate.compareTo(currentPosition.getRecDate()) != 0) {
			// The NoPause command stops this programmatic date change from pausing the playback
			// that delivered the frame.
			comboDate.setActionCommand(this.ACTION_COMMAND_NO_PAUSE);
			comboDate.setSelectedItem( imageDate );
			selectedCam.setSelectedDate( imageDate );
		}
		currentPosition.setRecDate( imageDate );
		
		// The histogram is redrawn only when HistogramManager reports that the camera or position
		// needs it.
		if (histogramMgr.needUpdate(selectedCam, currentPosition)) {
			histogramMgr.updateHistogram(selectedCam, currentPosition);
		}
		
		comboHour.setSelectedItem( hr );
		spinnerMin.setValue( min );
		spinnerSec.setValue( sec );
		// Single-digit fields get a leading zero. Hour 7, minute 5 and second 30 show as 07:05:30.
		lblCurrentFrameTime.setText( String.format("%s %s:%s:%s", displayDate, (hr < 10 ? "0" + hr : hr), 
							(min < 10 ? "0" + min : min), (sec < 10 ? "0" + sec : sec) ) );
		lblCurrentType.setText( img.getType() == MinuteFileInfo.RecordingType.EVENT ? "Event" : "Periodic" );
		
		if (initDone)  {
			// The marker moves only when the histogram shows the frame's date; otherwise the
			// mismatch is just logged.
			if (currentPosition.getRecDate().compareTo(histogramMgr.getCurrentDate()) == 0) {
				histogramMgr.updateCurrentFrameMarker(currentPosition);
				histogramMgr.highlightEvent(currentPosition.getRecDate().getDate(), currentPosition.getRecDate().getMonth(), currentPosition.getRecDate().getYear(),
											hr, img.getEventIndex() + 1);
			} else {
				Logger.log("ShowImage. currentDate: " + currentPosition.getRecDate() + ", histogram date: " + histogramMgr.getCurrentDate());
			}
		}
		
		if (exporting) {
			// Frames up to and including exportEndPos are written. The first frame past it closes
			// the file and reports completion, so that frame is shown but not saved.
			if (currentPosition.compareTo(exportEndPos) <= 0) {
				try {
					exportStream.writeFrame(img.getImage());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				stopExport();
				ShowMessageBox("Export completed for " + selectedCam.getName() + ".", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	

	protected void btnSave_actionPerformed(ActionEvent arg0) {
		// Playback is paused so the saved frame is the one on screen.
		btnPause_actionPerformed(null);
		if (currentImage == null) {
			return; // no frame shown yet
		}
		
		JFileChooser jpgChooser = null;
        
		try{
            // Create a file chooser
			jpgChooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
			jpgChooser.addChoosableFileFilter(filter);
			// Turning off the all-files filter leaves only the JPEG filter. The chosen name keeps
			// whatever extension the user types.
			jpgChooser.setAcceptAllFileFilterUsed(false);
			
          } catch (SecurityException exc){
             Logger.log("security exception opening home dir");
             exc.printStackTrace();
          }
                      
		// Fields are not zero-padded here, unlike the time label. Hour 9, minute 5, second 7 and
		// millisecond 40 give "<raw date>_9_5_7_40.jpg".
		String defaultFileName = String.format("%s_%s_%s_%s_%s.jpg", currentImage.getRawDateStr(), currentImage.getHour(), 
				currentImage.getTimestamp().getMinute(), currentImage.getTimestamp().getSecond(), currentImage.getTimestamp().getMilliSec() );
		jpgChooser.setSelectedFile( new File( defaultFileName ) );
		
		int state = jpgChooser.showSaveDialog(this);
		// Cancelling the dialog, or closing it, saves nothing.
		if (state != JFileChooser.APPROVE_OPTION) return;
		
		File file = jpgChooser.getSelectedFile();
		if (file == null) return;
		
        try {
			ImageIO.write(currentImage.getImage(), "jpg", file);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("Save Failure. Unable to save image.");
			ShowMessageBox(e.getMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	
	protected void btnFullview_actionPerformed(ActionEvent arg0) {
		imagePanel.restoreFullView();
	}

	
	protected void btnMaxSize_actionPerformed(ActionEvent e) {
		if (isPlayingLive) {
			// stopLivePlay clears isPlayingLive, so it is set back to true.
			// btnBack_actionPerformed then knows the poll was running and restarts it.
			stopLivePlay();
			isPlayingLive = true;
		}

		btnBack.setVisible(true);

		livePlayPanel.setVisible(false);
		histogramPanel.setVisible(false);
		funcBtnPanel.setVisible(false);

		// topPanel is stretched to the whole panel minus small margins. The buttons become a
		// 40-pixel bottom row from x 220 to 50 pixels short of the right edge, and the camera
		// strip and image widen to the full width. imagePanel's bottom stays tied to
		// playBtnPanel's top, so the image grows with it.
		masterLayout.putConstraint(SpringLayout.SOUTH, topPanel, -5, SpringLayout.SOUTH, this);
		masterLayout.putConstraint(SpringLayout.EAST, topPanel, -7, SpringLayout.EAST, this);
		masterLayout.putConstraint(SpringLayout.WEST, topPanel, 8, SpringLayout.WEST, this);

		topPanelLayout.putConstraint(SpringLayout.NORTH, playBtnPanel, -40, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.SOUTH, playBtnPanel, 0, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, playBtnPanel, -50, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, playBtnPanel, 220, SpringLayout.WEST, topPanel);

		topPanelLayout.putConstraint(SpringLayout.EAST, camInfoPanel, -15, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, imagePanel, 0, SpringLayout.EAST, topPanel);
	}
	

	protected void btnBack_actionPerformed(ActionEvent arg0) {
		// Restarts the live poll only if it was running before the view was enlarged.
		if (isPlayingLive) {
			startLivePlay();
		}
		
		btnBack.setVisible(false);

		livePlayPanel.setVisible(true);
		histogramPanel.setVisible(true);
		funcBtnPanel.setVisible(true);
		
		// These constraints put topPanel, the camera strip and the image back where jbInit placed
		// them. playBtnPanel returns to the 80-to-40-pixel band above the bottom, with its right
		// edge now tied to topPanel's right edge.
		masterLayout.putConstraint(SpringLayout.SOUTH, topPanel, -10, SpringLayout.NORTH, histogramPanel);
		masterLayout.putConstraint(SpringLayout.EAST, topPanel, -5, SpringLayout.EAST, this);
		masterLayout.putConstraint(SpringLayout.WEST, topPanel, 5, SpringLayout.WEST, this);
		
		topPanelLayout.putConstraint(SpringLayout.EAST, playBtnPanel, -505, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.WEST, playBtnPanel, 0, SpringLayout.WEST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.SOUTH, playBtnPanel, -40, SpringLayout.SOUTH, topPanel);
		topPanelLayout.putConstraint(SpringLayout.NORTH, playBtnPanel, -80, SpringLayout.SOUTH, topPanel);

		topPanelLayout.putConstraint(SpringLayout.EAST, camInfoPanel, -520, SpringLayout.EAST, topPanel);
		topPanelLayout.putConstraint(SpringLayout.EAST, imagePanel, 500, SpringLayout.WEST, topPanel);		
	}
	
	protected void btnExport_actionPerformed(ActionEvent e) {
		// Playback is paused before the dialog opens, so the dialog receives a stable current
		// position.
		btnPause_actionPerformed( null );
		
		ExportDialog exportDlg = new ExportDialog(currentPosition, selectedCam, isStandAlone);
		exportDlg.setVisible(true);
		
		DialogResult rslt = exportDlg.getDlgResult();
		// Only an OK result starts an export; any other result leaves everything unchanged.
		if (rslt == DialogResult.OK) {
			setupExport( exportDlg.getRecType(), exportDlg.getSavePath(), exportDlg.getStartPosition(), exportDlg.getEndPosition() );
		}
	}

	
	private void setupExport(RecordingType recType, String savePath, PositionMarker startPosition, PositionMarker endPosition) {
		// The export panel replaces the play buttons, and every control that could move the
		// position is disabled. Frames written through showImage therefore come only from the
		// export worker.
		exportInfoPanel.setVisible(true);
		playBtnPanel.setVisible(false);
		funcBtnPanel.setVisible(false);
		btnFind.setEnabled(false);
		comboCamera.setEnabled(false);
		comboDate.setEnabled(false);
		comboHour.setEnabled(false);
		spinnerMin.setEnabled(false);
		spinnerSec.setEnabled(false);
		exportEndPos = endPosition;
		
		File outAvi = new File(savePath);
		exportSavePath = savePath;
		try {
			// The AVI stream holds JPEG frames with a time scale of 1 and a starting rate of 10
			// frames per second. The worker replaces the rate with an estimate before the first
			// frame is written.
			exportStream  = new AVIOutputStream(outAvi, AVIOutputStream.VideoFormat.JPG);
			exportStream.setTimeScale(1);
			exportStream.setFrameRate(10);
			// exporting must be true before the worker starts, or showImage would not write its
			// first frames.
			exporting = true;

			exportJpg(recType, startPosition, endPosition);
		} catch (IOException e) {
			e.printStackTrace();
			// If the file cannot be opened, stopExport restores the controls before the error is
			// shown.
			stopExport();
			ShowMessageBox(e.getMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	
	private void exportJpg(final RecordingType exportType, final PositionMarker startPosition, final PositionMarker endPosition) {
		currentEventMinFile = null;
		currentFrameMinFile = null;
		
		if (selectedCam != null) {
			imagePanel.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			playbackWorker = new SwingWorker <ImageWrapper, ImageWrapper >() {
				
				@Override
				public ImageWrapper doInBackground() {
					// Only minute files of the chosen recording type within the start and end
					// positions are exported.
					List<MinuteFileInfo> minFiles = dataDelegator.getMinFilesInRange(exportType, selectedCam, startPosition, endPosition);
					Logger.log("*****Number of minute files to export: " + minFiles.size());
					
					// Estimate the frame rate from the first 10 frames in the first minute file
					MinuteFileInfo firstMinFile = minFiles.get(0);
					int totalDeltaMs = 0;
					int numFrame = 0;
					int deltaMs;
					if (!firstMinFile.hasFrameInfoList()) {
						dataDelegator.retrieveFrameInfoList(selectedCam.getName(), firstMinFile);
					}
					// Example: first pauses of 100, 100 and 120 ms give 320 over 3 frames, an
					// average of 106.67. That rounds to 107, and 1000 / 107 gives a rate of 9 in
					// integer division.
					for (int i=0; i < firstMinFile.getFrameCount() && i < 10; i++) {
						deltaMs = firstMinFile.getFrameInfo(i).getFramePauseTime();
						totalDeltaMs += deltaMs;
						numFrame++;
					}
					int pauseTime = 0;
					if (totalDeltaMs > 0 && numFrame > 0) {
						float averageDeltaMs = (float)totalDeltaMs / (float)numFrame;
						pauseTime = Math.round(averageDeltaMs);
						int frameRate = 1000 / pauseTime;
						exportStream.setFrameRate(frameRate);
					}
					
					// Packets are then fetched for exactly these minute files and positions.
					dataDelegator.startGetExportFrameData(selectedCam.getName(), minFiles, startPosition, endPosition);
					
					int packetCount = 0;
					while (!isCancelled()) {
						FrameDataPacket data = dataDelegator.takePacket();
						System.out.println("Packet: " + packetCount);
						packetCount++;
						if (data == null) { 
							Logger.log("export: No more data in bucket.");
							return null;
						}
	
						try {
							byte[] bytes = data.getFrameBytes();
							int startPos = 4;	// first frame follows the 4-byte header
							
							MinuteFileInfo minFileInfo = data.getMinFileInfo();
							currentFrameMinFile = minFileInfo;
	
							for (int i=data.getStartIndexNum(); i <= data.getEndIndexNum() && !isCancelled(); i++) {
								FrameInfo currentFrameInfo = minFileInfo.getFrameInfo(i);
								int frameLen = currentFrameInfo.getFrameSize();
								FrameTimestamp ts = currentFrameInfo.getTimestamp();
								
								InputStream in = new  ByteArrayInputStream(bytes, startPos, frameLen);
								BufferedImage img = ImageIO.read(in);
								ImageWrapper imgWrapper = new ImageWrapper( img, minFileInfo.getRawRecDate(), minFileInfo.getHour(), 
										ts, minFileInfo.getType(), minFileInfo.getEventIndex() );
								
								// Frames go to process, which calls showImage on the event thread.
								// All AVI writing therefore happens on the event thread.
								publish(imgWrapper);
							
								try {
									// Pacing uses the averaged pause, or 100 ms when no estimate
									// was made, rather than each frame's own pause.
									if (pauseTime > 0) {
										Thread.sleep(pauseTime);
									} else {
										Thread.sleep(100);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								startPos += frameLen + 8;
							} 
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					return null;
				}		// doInBackground()
					
				@Override
				public void process(List<ImageWrapper> images ) {
					imagePanel.setZoomCursor();
					if (images != null) {
						for (ImageWrapper imgWrapper : images) {
							// A wrapper without an image is treated as the end of the export, as
							// is a null batch.
							if (imgWrapper.getImage() != null) {
								showImage(imgWrapper);
							} else {
								Logger.log("Exporting done");
								if (exporting) {
									Logger.log("Stopping export.");
									stopExport();
									ShowMessageBox("Export completed for " + selectedCam.getName() + ".", JOptionPane.INFORMATION_MESSAGE);
								}
							}
						}
					} else {
						Logger.log("Exporting done");
						if (exporting) {
							Logger.log("Stopping export.");
							stopExport();
							ShowMessageBox("Export completed for " + selectedCam.getName() + ".", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}		// process()
						
				@Override
				protected void done() {
					// done() finishes the export only if showImage or process has not already done
					// so. A read failure is reported instead of the completion message.
					Logger.log("Exporting done");
					if (exporting) {
						Logger.log("Stopping export.");
						stopExport();
						if (dataDelegator.readFailed()) {
							showReadError();
						} else {
							ShowMessageBox("Export completed for " + selectedCam.getName() + ".", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}		// done()
			};
			
			playbackWorker.execute();
		}		
	}

	
	protected void btnStopExport_actionPerformed(ActionEvent arg0) {
		// The stream is closed before the question, so the file is complete whichever answer is
		// given. Only an explicit No deletes it; closing the dialog keeps the file.
		stopExport();
		String title = isStandAlone ? "IQmedia Player" : "IQrecorder";
		int option = JOptionPane.showConfirmDialog(null, "Would you like to keep the exported recording?", title, 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (option == JOptionPane.NO_OPTION) {
			File outAvi = new File(exportSavePath);
			if (outAvi.exists()) {
				outAvi.delete();
			}
		}
	}
	
		
	private void stopExport() {
		// exporting is cleared first so showImage stops writing. The stream is then closed and
		// nulled, so a second call skips the close. The closing pause cancels the export worker
		// even when this runs from inside that worker's process.
		exporting = false;
		exportInfoPanel.setVisible(false);
		playBtnPanel.setVisible(true);
		funcBtnPanel.setVisible(true);
		btnFind.setEnabled(true);
		comboCamera.setEnabled(true);
		comboDate.setEnabled(true);
		comboHour.setEnabled(true);
		spinnerMin.setEnabled(true);
		spinnerSec.setEnabled(true);
		
		if (exportStream != null) {
			try {
				exportStream.close();
				exportStream= null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		btnPause_actionPerformed( null );
	}

	
	protected void chartPanel_chartMouseMoved(ChartMouseEvent event) {
		// Mouse moves are handed to HistogramManager together with the selected camera.
		histogramMgr.chartPanel_chartMouseMoved(event, selectedCam);
	}
	
	
	protected void chartPanel_chartMouseClicked(ChartMouseEvent event) {
		// Clicks are ignored while exporting, since a jump would send frames from elsewhere
		// through showImage into the AVI file.
		if (exporting) return;
		MouseEvent e = event.getTrigger();
		if (SwingUtilities.isLeftMouseButton(e)) {
			// A left click outside a bar does nothing and keeps the current playback running.
			if (!histogramMgr.isMouseOnBarEntity( event )) return;
			btnPause_actionPerformed(null);
			currentFrameMinFile = null;
			final ChartMouseEvent mouseEvent = event; 
			SwingWorker<ImageWrapper, ImageWrapper> worker = new SwingWorker<ImageWrapper, ImageWrapper>() {
				@Override
				public ImageWrapper doInBackground() {
					// Fetches the minute file for the clicked bar on the date now shown, and
					// decodes its first frame. That frame starts right after the 4-byte header, at
					// offset 4.
					FrameDataPacket data = histogramMgr.chartPanelLeftMouseClicked(mouseEvent, selectedCam, currentPosition.getRecDate().getDateDirName());
					if (data != null) {
						ImageWrapper img = null;
						byte[] bytes = data.getFrameBytes();
						MinuteFileInfo minFileInfo = data.getMinFileInfo();
						currentFrameMinFile = minFileInfo;
						currentEventMinFile = null;
						FrameInfo fInfo = minFileInfo.getFrameInfo(0);
						int frameLen = fInfo.getFrameSize();
						
						// read the first frame in the minute file
						InputStream in = new  ByteArrayInputStream(bytes, 4, frameLen);
						BufferedImage frameImage = null;
						try {
							frameImage = ImageIO.read(in);
						} catch (IOException e) {
							e.printStackTrace();
						}
						img = new ImageWrapper( frameImage, minFileInfo.getRawRecDate(), minFileInfo.getHour(), fInfo.getTimestamp(), minFileInfo.getType(), minFileInfo.getEventIndex() );
						return img;
					}
					return null;
				}
						
				@Override
				protected void done() {
					try {
						showImage( get() );
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
						showReadError();
					}
				}
			};
			// Stored as playbackWorker, so the next pause cancels this fetch.
			playbackWorker = worker;
			worker.execute();
			
		} else if (SwingUtilities.isRightMouseButton(e)) {
			histogramMgr.chartPanelRightMouseClicked(event);
		}
		
	}
	
	
	protected void btnFind_actionPerformed(ActionEvent arg0) {
		Logger.log("Find clicked");
		progBarFind.setVisible( true );
		histogramMgr.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		btnPause_actionPerformed(null);
		currentEventMinFile = null;
		currentFrameMinFile = null;

		final PositionMarker newPos = new PositionMarker();
		// A typed date is turned back into a RecordingDate by getComboDate.
		RecordingDate newRecDate = getComboDate();
		newPos.setRecDate( newRecDate );
		// The hour text must parse as an integer; otherwise parseInt throws before any worker
		// starts.
		newPos.setHour( Integer.parseInt(String.valueOf(comboHour.getSelectedItem()).trim()) );
		// The search starts at the chosen minute and second, with milliseconds 0.
		FrameTimestamp time = new FrameTimestamp( ((Number)spinnerMin.getValue()).intValue(), ((Number)spinnerSec.getValue()).intValue(), 0  );
		newPos.setTimestamp( time );
		
		// The camera's selected date follows the search before any result is known.
		selectedCam.setSelectedDate(newRecDate);
		
		playbackWorker = new SwingWorker<ImageWrapper, ImageWrapper>() {
			@Override
			public ImageWrapper doInBackground() {
				// getFrameDataAt supplies the packet, and createImageWrapper shows its last frame.
				// A null result means no recording at or after the requested time.
				FrameDataPacket data = dataDelegator.getFrameDataAt(selectedCam, newPos);
				return createImageWrapper(data);
			}
				
			@Override
			protected void done() {
				try {
					ImageWrapper imgWrapper = get();
					if (imgWrapper == null) {
						ShowMessageBox("Did not find any recording at or after the specified time.", JOptionPane.INFORMATION_MESSAGE);
					} else {
						showImage(imgWrapper);
					}
					histogramMgr.setCursor(Cursor.getDefaultCursor());
				}  catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
					histogramMgr.setCursor(Cursor.getDefaultCursor());
					showReadError();
				} finally {
					progBarFind.setVisible( false );
				}
			}		
		};
		playbackWorker.execute();
	}



}
