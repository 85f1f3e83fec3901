/*
 * A modal setup dialog that collects where recordings are read from: a local folder, an FTP
 * server, or storage on the camera reached over HTTP. Three radio buttons share one ButtonGroup,
 * and each radio button's handler enables the fields its mode needs and disables the others. The
 * camera address, port and login fields stay enabled in every mode. Submit runs validateInputs for
 * the chosen mode, and only if that passes does it record OK and hide the dialog; Cancel records
 * Cancel and closes the dialog. Once the modal setVisible call returns, callers read getDlgResult
 * and the getters, which read the components' current text.
 */
package com.SollaNia.IQRecorder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class OnCamSetup extends JDialog 
{
	private final JLabel storageLabel = new JLabel();
	private final JLabel hostLabel = new JLabel();
	private final JLabel passwordLabel = new JLabel();
	private final JLabel cameraIpLabel = new JLabel();
	private final JTextField txtFtpHost = new JTextField();
	private final JTextField txtFtpUsername = new JTextField();
	private final JPasswordField txtFtpPassword = new JPasswordField();
	private final JTextField txtCameraIP = new JTextField();
	private final JButton btnSubmit = new JButton();
	private final JButton btnCancel = new JButton();
	private final JLabel userNameLabel = new JLabel();
	/**
	 * Stays null until Submit passes validation (OK) or Cancel is pressed (Cancel); closing the
	 * window with its title-bar button leaves it null, which callers must treat as not OK.
	 */
	private DialogResult dlgResult;
	private final JLabel rootDirLabel = new JLabel();
	private final JTextField txtFtpRoot = new JTextField();
	private final JRadioButton radioBtnFtp = new JRadioButton();
	private final JRadioButton radioBtnOnCam = new JRadioButton();
	private final ButtonGroup btnGroup = new ButtonGroup();
	private final JPanel panelFtpInfo = new JPanel();
	private final JPanel panelCamInfo = new JPanel();
	private final JLabel camUserNameLabel = new JLabel();
	private final JTextField txtCamUsername = new JTextField();
	private final JLabel camPasswordLabel = new JLabel();
	private final JPasswordField txtCamPassword = new JPasswordField();
	private final JLabel httpPortLabel = new JLabel();
	private final JTextField txtHttpPort = new JTextField();
	private final JLabel cameraNameLabel = new JLabel();
	private final JTextField txtCameraName = new JTextField();
	private final JRadioButton radioBtnFileSystem = new JRadioButton();
	private final JPanel panelFileSystemInfo = new JPanel();
	private final JLabel lookInLabel = new JLabel();
	private final JTextField txtFileSystemRecRoot = new JTextField();
	private final JButton btnBrowse = new JButton();

	public OnCamSetup() 
	{
		setBounds(100, 100, 639, 458);
		// Any failure while building the dialog is only printed, so the constructor still returns
		// a dialog that may be only partly built.
		try 
		{
			jbInit();
			
			// set up the button group for the mutually exclusive storage options
			btnGroup.add(radioBtnFtp);
			btnGroup.add(radioBtnOnCam);
			btnGroup.add(radioBtnFileSystem);

			// set the default button
			rootPane.setDefaultButton(btnSubmit);
			txtFtpHost.requestFocusInWindow();
			// With this setting, the WINDOW_CLOSING event sent by the Cancel handler disposes the
			// dialog, which ends the caller's blocking setVisible call.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception 
	{
		setResizable(false);
		// With a null layout each component is placed only by its own setBounds call; the panels
		// use null layout too, so their children's bounds are relative to the panel, and moving
		// one field means editing its coordinates by hand.
		getContentPane().setLayout(null);
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden or disposed;
		// that is how main waits for the user's choice.
		setModal(true);
		setTitle("IQmedia Player");
		getContentPane().add(storageLabel);
		storageLabel.setBounds(10, 15, 305, 30);
		storageLabel.setText("Recordings are stored on:");
		getContentPane().add(btnSubmit);
		btnSubmit.setBounds(195, 390, 100, 30);
		btnSubmit.addActionListener(new BtnSubmitActionListener());
		btnSubmit.setText("Submit");
		getContentPane().add(btnCancel);
		btnCancel.setBounds(330, 390, 100, 30);
		btnCancel.addActionListener(new BtnCancelActionListener());
		btnCancel.setText("Cancel");
		getContentPane().add(radioBtnFtp);
		radioBtnFtp.setBounds(265, 15, 105, 30);
		radioBtnFtp.addActionListener(new RadioBtnFtpActionListener());
		radioBtnFtp.setText("FTP Server");
		getContentPane().add(radioBtnOnCam);
		radioBtnOnCam.setBounds(380, 15, 165, 30);
		radioBtnOnCam.addActionListener(new RadioBtnOnCamActionListener());
		radioBtnOnCam.setText("On-Camera Storage");
		getContentPane().add(panelFtpInfo);
		panelFtpInfo.setBorder(new TitledBorder(null, "About the FTP server",
			TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
			new Color(102, 153, 204)));
		panelFtpInfo.setLayout(null);
		panelFtpInfo.setBounds(5, 280, 620, 105);
		userNameLabel.setBounds(10, 65, 65, 30);
		panelFtpInfo.add(userNameLabel);
		userNameLabel.setText("User name:");
		txtFtpUsername.setBounds(80, 65, 225, 30);
		// The FTP fields start disabled because the Local PC option is selected by default further
		// down; radioBtnFtp_actionPerformed enables them.
		txtFtpUsername.setEnabled(false);
		panelFtpInfo.add(txtFtpUsername);
		passwordLabel.setBounds(310, 65, 70, 30);
		panelFtpInfo.add(passwordLabel);
		passwordLabel.setText("Password:");
		txtFtpPassword.setBounds(385, 65, 225, 30);
		txtFtpPassword.setEnabled(false);
		panelFtpInfo.add(txtFtpPassword);
		hostLabel.setBounds(10, 25, 70, 30);
		panelFtpInfo.add(hostLabel);
		hostLabel.setText("FTP server:");
		rootDirLabel.setBounds(310, 28, 60, 25);
		panelFtpInfo.add(rootDirLabel);
		rootDirLabel.setText("Root dir:");
		txtFtpHost.setBounds(80, 25, 225, 30);
		txtFtpHost.setEnabled(false);
		panelFtpInfo.add(txtFtpHost);
		txtFtpRoot.setBounds(385, 25, 225, 30);
		txtFtpRoot.setEnabled(false);
		// This default has no trailing slash, so PlaybackApplet.start passes it through unchanged;
		// a root such as "iqlib/" would be cut to its first segment there.
		txtFtpRoot.setText("iqlib");
		panelFtpInfo.add(txtFtpRoot);
		txtFtpRoot.setToolTipText("The root directory on the FTP server where recordings are saved");
		getContentPane().add(panelCamInfo);
		panelCamInfo.setBorder(new TitledBorder(null, "About the on-camera storage",
			TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
			new Color(102, 153, 204)));
		panelCamInfo.setLayout(null);
		panelCamInfo.setBounds(5, 125, 620, 145);
		cameraIpLabel.setBounds(10, 65, 100, 30);
		panelCamInfo.add(cameraIpLabel);
		cameraIpLabel.setText("DNS name or IP:");
		txtCameraIP.setBounds(105, 65, 200, 30);
		panelCamInfo.add(txtCameraIP);
		txtCameraIP.setToolTipText("The DNS name or IP address of the camera");
		panelCamInfo.add(camUserNameLabel);
		camUserNameLabel.setText("User name:");
		camUserNameLabel.setBounds(10, 105, 65, 30);
		panelCamInfo.add(txtCamUsername);
		txtCamUsername.setText("root");
		txtCamUsername.setBounds(105, 105, 200, 30);
		panelCamInfo.add(camPasswordLabel);
		camPasswordLabel.setText("Password:");
		camPasswordLabel.setBounds(315, 105, 70, 30);
		panelCamInfo.add(txtCamPassword);
		txtCamPassword.setBounds(385, 105, 225, 30);
		panelCamInfo.add(httpPortLabel);
		httpPortLabel.setText("HTTP Port:");
		httpPortLabel.setBounds(315, 65, 70, 30);
		panelCamInfo.add(txtHttpPort);
		// On-camera validation accepts only digits here, so the default "80" passes as is.
		txtHttpPort.setText("80");
		txtHttpPort.setToolTipText("The DNS name or IP address of the camera");
		txtHttpPort.setBounds(385, 65, 70, 30);
		cameraNameLabel.setBounds(10, 25, 95, 30);
		panelCamInfo.add(cameraNameLabel);
		cameraNameLabel.setText("Camera name:");
		txtCameraName.setBounds(105, 25, 200, 30);
		panelCamInfo.add(txtCameraName);
		getContentPane().add(radioBtnFileSystem);
		// setSelected changes only the button state and fires no action event, so the Local PC
		// handler does not run; the enabled states set elsewhere in this method are the initial
		// ones.
		radioBtnFileSystem.setSelected(true);
		radioBtnFileSystem.addActionListener(new RadioBtnFileSystemActionListener());
		radioBtnFileSystem.setText("Local PC");
		radioBtnFileSystem.setBounds(180, 15, 100, 30);
		getContentPane().add(panelFileSystemInfo);
		// Disabling a JPanel does not disable the components inside it, so the folder field and
		// Browse button stay usable.
		panelFileSystemInfo.setEnabled(false);
		panelFileSystemInfo.setBorder(new TitledBorder(null, "Local PC", TitledBorder.DEFAULT_JUSTIFICATION,
			TitledBorder.DEFAULT_POSITION, null, new Color(102, 153, 204)));
		panelFileSystemInfo.setLayout(null);
		panelFileSystemInfo.setBounds(5, 50, 620, 65);
		panelFileSystemInfo.add(lookInLabel);
		lookInLabel.setText("Look in:");
		lookInLabel.setBounds(10, 25, 60, 30);
		panelFileSystemInfo.add(txtFileSystemRecRoot);
		txtFileSystemRecRoot.setBounds(65, 25, 420, 30);
		panelFileSystemInfo.add(btnBrowse);
		btnBrowse.addActionListener(new BtnBrowseActionListener());
		btnBrowse.setText("Browse...");
		btnBrowse.setBounds(500, 25, 106, 30);
	}
	
	public String getFtpRecRoot() 
	{
		// Text getters trim surrounding whitespace, so " iqlib " yields "iqlib"; the folder getter
		// and the password getters do not trim.
		return txtFtpRoot.getText().trim();
	}
	
	public String getFtpHost()
	{
		return txtFtpHost.getText().trim();
	}
	
	public String getFtpUsername()
	{
		return txtFtpUsername.getText().trim();
	}
	
	public String getFtpPassword()
	{
		// Builds the String from the field's char array, keeping any spaces the user typed.
		return new String(txtFtpPassword.getPassword());
	}
	
	public String getCameraDnsOrIp()
	{
		return txtCameraIP.getText().trim();
	}

	public int getHttpPort() 
	{
		// Integer.parseInt throws NumberFormatException for text that is not a whole number in int
		// range, such as "", "80a" or "99999999999"; validateInputs checks for digits only when
		// on-camera storage is selected.
		return Integer.parseInt(txtHttpPort.getText().trim());
	}

	/**
	 * In on-camera mode the typed name is ignored: the name is requested from the camera with
	 * HttpConnection.getOid at "host:port" using the camera login fields, so "cam1" and "8080"
	 * give "cam1:8080". Each call in that mode repeats the request. In the other modes the result
	 * is the trimmed Camera name text.
	 */
	public String getCameraName()
	{
		String camName = null;

		if(useHttp())
		{
			String camDns = getCameraDnsOrIp() + ":" + getHttpPort(); 
			camName = HttpConnection.getOid(camDns, "2.4", getCamUserName(), getCamPassword());
		}
		else
			camName = txtCameraName.getText().trim();

		return camName;
	}
	
	public String getCamUserName()
	{
		return txtCamUsername.getText().trim();
	}
	
	public String getCamPassword()
	{
		return new String(txtCamPassword.getPassword());
	}
	
	public String getFileSystemRecRoot()
	{
		// Returned untrimmed, unlike the other text getters.
		return txtFileSystemRecRoot.getText();
	}
	
	public boolean useHttp()
	{
		return radioBtnOnCam.isSelected();
	}
	
	public boolean isFileSystem()
	{
		return radioBtnFileSystem.isSelected();
	}

	/**
	 * Each of these listener classes only forwards its event to the matching protected handler
	 * method below, so behaviour changes belong in those handlers.
	 */
	private class BtnSubmitActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			btnSubmit_actionPerformed(e);
		}
	}

	private class BtnCancelActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			btnCancel_actionPerformed(e);
		}
	}

	private class RadioBtnFtpActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent event) 
		{
			radioBtnFtp_actionPerformed(event);
		}
	}

	private class RadioBtnOnCamActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{
			radioBtnOnCam_actionPerformed(e);
		}
	}

	private class BtnBrowseActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent event) 
		{
			btnBrowse_actionPerformed(event);
		}
	}

	private class RadioBtnFileSystemActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent event) 
		{
			radioBtnFileSystem_actionPerformed(event);
		}
	}

	protected void btnSubmit_actionPerformed(ActionEvent e) 
	{
		// When validation fails the dialog stays open, shows no message and leaves dlgResult
		// unchanged; the user must correct the fields or cancel.
		if (validateInputs())
		{
			dlgResult = DialogResult.OK;
			// Hiding instead of disposing keeps the components alive, so the caller can still read
			// the getters after the modal call returns.
			setVisible(false);
		}
	}

	protected void btnCancel_actionPerformed(ActionEvent e) 
	{
		dlgResult = DialogResult.Cancel;
		// Dispatching WINDOW_CLOSING through processWindowEvent takes the same path as the
		// title-bar close button, so DISPOSE_ON_CLOSE disposes the dialog and window listeners see
		// the close.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	public DialogResult getDlgResult() 
	{
		return dlgResult;
	}
	
	/**
	 * Checks only the fields of the selected mode. FTP needs a non-blank host, user name and
	 * camera name; the password may be empty and the root dir is not checked. On-camera needs a
	 * non-blank address and a port made only of digits, so "8080" passes but "80a" or "" fail; the
	 * user name and password may be empty. Local PC needs a non-blank camera name and folder. Text
	 * is trimmed before it is compared with "", so whitespace-only input counts as blank.
	 */
	private boolean validateInputs() 
	{
		boolean isValid = false;

		if(radioBtnFtp.isSelected())
		{
			// Validate FTP inputs
			isValid = txtFtpHost.getText() != null && !txtFtpHost.getText().trim().equalsIgnoreCase("") && 
					  txtFtpUsername.getText() != null && !txtFtpUsername.getText().trim().equalsIgnoreCase("") && 
					  txtFtpPassword.getPassword() != null && 
					  txtCameraName.getText() != null && !txtCameraName.getText().trim().equalsIgnoreCase("");
		}
		else if(radioBtnOnCam.isSelected())
		{
			// Validate On-Camera inputs
			isValid = txtCameraIP.getText() != null && !txtCameraIP.getText().trim().equalsIgnoreCase("") && 
					txtHttpPort.getText() != null && txtHttpPort.getText().trim().matches("\\d+") &&
					txtCamUsername.getText() != null && txtCamPassword.getPassword() != null;
		}
		else // must be file system option
		{
			// Validate File System inputs
			isValid = txtCameraName.getText() != null && !txtCameraName.getText().trim().equalsIgnoreCase("") && 
					txtFileSystemRecRoot.getText() != null && !txtFileSystemRecRoot.getText().trim().equalsIgnoreCase("");
		}

		return isValid;
	}
	
	protected void radioBtnFtp_actionPerformed(ActionEvent event) 
	{
		// Each radio handler changes state only if its own button is selected after the click;
		// none of them toggles the camera address, port or login fields.
		if(radioBtnFtp.isSelected())
		{
			txtFtpHost.setEnabled(true);
			txtFtpRoot.setEnabled(true);
			txtFtpUsername.setEnabled(true);
			txtFtpPassword.setEnabled(true);
			txtFtpHost.requestFocusInWindow();
			txtCameraName.setEnabled(true);
			
			txtFileSystemRecRoot.setEnabled(false);
			btnBrowse.setEnabled(false);
		}
	}

	protected void radioBtnOnCam_actionPerformed(ActionEvent e) 
	{
		if(radioBtnOnCam.isSelected())
		{
			txtFtpHost.setEnabled(false);
			txtFtpRoot.setEnabled(false);
			txtFtpUsername.setEnabled(false);
			txtFtpPassword.setEnabled(false);
			txtCameraIP.requestFocusInWindow();
			// The camera name field is disabled only in on-camera mode, because getCameraName asks
			// the camera for the name there, while the FTP and Local PC checks both require the
			// typed name.
			txtCameraName.setEnabled(false);
			
			txtFileSystemRecRoot.setEnabled(false);
			btnBrowse.setEnabled(false);
		}
	}

	protected void radioBtnFileSystem_actionPerformed(ActionEvent event) 
	{
		if(radioBtnFileSystem.isSelected())
		{
			txtFileSystemRecRoot.setEnabled(true);
			btnBrowse.setEnabled(true);
			
			txtFtpHost.setEnabled(false);
			txtFtpRoot.setEnabled(false);
			txtFtpUsername.setEnabled(false);
			txtFtpPassword.setEnabled(false);
			txtCameraName.setEnabled(true);
			txtCameraName.requestFocusInWindow();
		}
	}

	protected void btnBrowse_actionPerformed(ActionEvent event) 
	{
		JFileChooser dirChooser = null; 
		try 
		{
			dirChooser = new JFileChooser();
			// This mode lets the user pick either a file or a folder; whichever is chosen, its
			// absolute path fills the field.
			dirChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} 
		catch (SecurityException exc) 
		{
			exc.printStackTrace();
		}
		
		int state = dirChooser.showOpenDialog(OnCamSetup.this);
	    // If the chooser is cancelled or closed, the field text is left as it was.
	    if (state == JFileChooser.APPROVE_OPTION)
	    {
	    	File file = dirChooser.getSelectedFile();
	    	txtFileSystemRecRoot.setText(file.getAbsolutePath());
	    }
	}
}
