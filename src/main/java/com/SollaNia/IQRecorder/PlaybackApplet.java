/*
 * Hosts the playback panel and gives it connection settings, taken either from applet page
 * parameters in init or from setters that main calls after the setup dialog. start normalizes the
 * recording root and passes every setting to PlaybackPanel.start; stop stops the panel. Only start
 * reads these fields, so all settings must be in place before it runs. When the program is
 * launched through main, init is never called, so isStandalone stays true and showStat suppresses
 * status messages.
 */
package com.SollaNia.IQRecorder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PlaybackApplet extends JApplet 
{

	private boolean useHttp = false;
	private int httpPort = 80;
	private String ftpServer;
	private int ftpServerPort;
	private String ftpAltHost;
	private String recRoot;
	private String ftpUsername;
	private String ftpPassword;
	private String camUsername;
	private String camPassword;
	private String cameraName;
	private String cameraIp;
	private boolean isFileSystem;
	private String fileSystemPath;
	/**
	 * init sets this to whether getCodeBase() returned null; showStat writes to the applet status
	 * bar only when it is false.
	 */
	private boolean isStandalone = true;
	
	private JFrame parentFrame;
	// Main play-back panel
	private PlaybackPanel playbackPanel = new PlaybackPanel();

	public PlaybackApplet() 
	{
		try 
		{
			jbInit();
			playbackPanel.setParent(this);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}


	private void jbInit() throws Exception 
	{
		getContentPane().setLayout(null);
		// main copies this 1016 by 872 size into the preferred size, so frame.pack sizes the
		// window around the 1015 by 833 panel.
		this.setSize(1016, 872);
		getContentPane().add(playbackPanel);
		playbackPanel.setBounds(0, 0, 1015, 833);
	}
	
	public JFrame getParentFrame()
	{
		return parentFrame;
	}
	
	public void setParentFrame(JFrame parentFrame)
	{
		this.parentFrame = parentFrame;
	}
	
	protected void showStat(String stat)
	{
		if(!isStandalone)
			showStatus(stat);
	}
	
	public void setUseHttp(boolean useHttp)
	{
		this.useHttp = useHttp;
	}
	
	public void setFtpServer(String ftpServer)
	{
		this.ftpServer = ftpServer;
	}
	
	public void setFtpPort(int port)
	{
		this.ftpServerPort = port;
	}
	
	public void setRecRoot(String recRoot)
	{
		this.recRoot = recRoot;
	}
	
	public void setFtpUsername(String username)
	{
		this.ftpUsername = username;
	}
	
	public void setFtpPassword(String password)
	{
		this.ftpPassword = password;
	}
	
	public void setCamUsername(String username)
	{
		this.camUsername = username;
	}
	
	public void setCamPassword(String password)
	{
		this.camPassword = password;
	}
	
	public void setCameraDnsOrIp(String cameraDnsOrIp)
	{
		this.cameraIp = cameraDnsOrIp;
	}
	
	public void setCameraName(String camName)
	{
		this.cameraName = camName;
	}
	
	public void setIsFileSystem(boolean isFileSystem)
	{
		this.isFileSystem = isFileSystem;
	}
	
	public void setFileSystemRecRoot(String fileSystemPath)
	{
		this.fileSystemPath = fileSystemPath;
	}
	
	public void init() 
	{
		showStatus("Initializing PlaybackApplet...");

		isStandalone = this.getCodeBase() == null;

		// get cam document base
		URL docBase = getDocumentBase();
		// getPort returns -1 when the page URL has no explicit port, hence the fallback to 80; a
		// host "cam1" with port 8080 makes cameraIp "cam1:8080".
		httpPort = docBase.getPort();

		if(httpPort < 0)
			httpPort = 80; // default port

		Logger.log("Document base: " + docBase + ", http port: " + httpPort);

		// get cam name
		cameraName = getParameter("camname");
		// get cam IP address
		cameraIp = docBase.getHost() + ":" + httpPort;
		
		// get HTTP flag
		String param = getParameter("HTTP");
		if(param != null)
			useHttp = Boolean.valueOf(param);
		
		// The FTP settings are read only in FTP mode, so they stay null when the HTTP flag is set.
		if(!useHttp)
		{
			// get ftp server address
			ftpServer = getParameter("ftphost");

			// get alt host for movie freeze frames
			ftpAltHost = getParameter("ftpalthost");

			// username to access the FTP server
			ftpUsername = getParameter("username");

			// password to access the FTP server
			ftpPassword = getParameter("password");

			// get root recording directory from parameters
			recRoot = getParameter("recroot");
		}
	}

   public void start() 
   {
		showStat("Starting IQrecorder PlaybackApplet...");
		
		Package pkg = this.getClass().getPackage();
		Logger.log("PlaybackApplet Implementation Version : " + pkg.getImplementationVersion());

		// a root ending in "/" is reduced to its first non-empty path segment
		if(recRoot != null && recRoot.endsWith("/"))
		{
			// For "/iqlib/" the split gives "" then "iqlib", so the root becomes "iqlib"; "a/b/"
			// becomes "a", and a root without a trailing slash is left as it is.
			String[] items = recRoot.split("/");
			for(String s : items)
			{
				s = s.trim();
				if(s.length() > 0)
				{
					recRoot = s;
					break;
				}
			}
		}
		
		// In file-system mode the local folder is passed in the recording-root position in place
		// of recRoot.
		playbackPanel.start(isStandalone, useHttp, isFileSystem, ftpServer, ftpServerPort, isFileSystem ? fileSystemPath : recRoot, 
							ftpAltHost, ftpUsername, ftpPassword, cameraName, cameraIp, camUsername, camPassword);
   }

   public void destroy() 
   {
   	super.destroy();
   }

   public void stop() 
   {
   	Logger.log("Stopping PlaybackApplet...");
   	super.stop();
   	// main's window listener also calls this method when the window closes, so the panel is
   	// stopped there too.
   	playbackPanel.stop();
   }

   public String getCam()
   {
   	String name = playbackPanel.getCurrentCam();
   	// A null camera name is mapped to "", so callers never receive null.
   	return name == null ? "" : name;
   }

   /**
    * Start the IQmedia Player: ask for the recordings' location in the setup
    * dialog, then play them back in a window.
    */
   public static void main(String[] args)
   {
   	// Everything runs on the event dispatch thread; the modal dialog's setVisible blocks here
   	// until Submit or Cancel ends it.
   	SwingUtilities.invokeLater(new Runnable()
   	{
   		public void run()
   		{
   			Logger.enableLogToFile();
   			OnCamSetup setupDlg = new OnCamSetup();
   			setupDlg.setVisible(true);
   			// Any result other than OK, including the null left when the dialog window is closed,
   			// ends the program before a playback window opens.
   			if(setupDlg.getDlgResult() != DialogResult.OK)
   				System.exit(0);

   			final PlaybackApplet applet = new PlaybackApplet();
   			JFrame frame = new JFrame("IQmedia Player");
   			applet.setUseHttp(setupDlg.useHttp());
   			applet.setIsFileSystem(setupDlg.isFileSystem());
   			applet.setFileSystemRecRoot(setupDlg.getFileSystemRecRoot());
   			applet.setFtpServer(setupDlg.getFtpHost());
   			applet.setRecRoot(setupDlg.getFtpRecRoot());
   			applet.setFtpUsername(setupDlg.getFtpUsername());
   			applet.setFtpPassword(setupDlg.getFtpPassword());
   			applet.setCamUsername(setupDlg.getCamUserName());
   			applet.setCamPassword(setupDlg.getCamPassword());
   			// The address and port are set only when an address was typed, so an empty address
   			// leaves the applet's camera address null; when an address is present the port text is
   			// parsed whatever mode is selected.
   			if(setupDlg.getCameraDnsOrIp().length() > 0)
   				applet.setCameraDnsOrIp(setupDlg.getCameraDnsOrIp() + ":" + setupDlg.getHttpPort());
   			// In on-camera mode this call contacts the camera to fetch its name.
   			applet.setCameraName(setupDlg.getCameraName());
   			applet.setParentFrame(frame);

   			applet.setPreferredSize(applet.getSize());
   			frame.getContentPane().add(applet);
   			frame.pack();
   			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   			frame.addWindowListener(new WindowAdapter()
   			{
   				@Override
   				public void windowClosing(WindowEvent e)
   				{
   					// Stops the panel when the window closes, before EXIT_ON_CLOSE ends the
   					// process.
   					applet.stop();
   				}
   			});
   			frame.setVisible(true);
   			// start runs after every setter and after the frame is shown; init is skipped on this
   			// path.
   			applet.start();
   		}
   	});
   }
}
