/*
 * Modal Swing dialog that gathers export settings: a recording type (event or periodic), a save
 * path, and a start and end position, each made of a recording date and an hour/minute/second. The
 * constructor builds the fixed layout through jbInit, fills both date combos from the camera's
 * recording dates, and presets the start to the current position and the end to the last date at
 * 23:59:59. The radio listeners keep recType in step with the selection, Browse fills the path
 * from a save dialog whose suggested name depends on recType, and OK sets dlgResult only once a
 * path is entered. After the dialog hides, the caller reads the results through the getters; the
 * position getters build new PositionMarkers from the controls' current values on every call.
 */
package com.SollaNia.IQRecorder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NavigableSet;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Only the OK handler sets dlgResult to OK, so callers should check getDlgResult before using the
 * other getters.
 */
public class ExportDialog extends JDialog {

	private final JRadioButton optBtnEvent = new JRadioButton();
	private final JRadioButton optBtnPeriodic = new JRadioButton();
	private final JLabel saveAsLabel = new JLabel();
	private final JTextField txtSavePath = new JTextField();
	private final JButton btnBrowse = new JButton();
	private final JLabel startDateLabel = new JLabel();
	private final JComboBox comboStartDate = new JComboBox();
	private final JLabel startTimeLabel = new JLabel();
	private final JSpinner spinnerStartHour = new JSpinner();
	private final JSpinner spinnerStartMin = new JSpinner();
	private final JSpinner spinnerStartSec = new JSpinner();
	private final JPanel panelStart = new JPanel();
	private final JPanel panelType = new JPanel();
	private final JPanel panelEnd = new JPanel();
	private final JLabel endDateLabel = new JLabel();
	private final JComboBox comboEndDate = new JComboBox();
	private final JLabel endTimeLabel = new JLabel();
	private final JSpinner spinnerEndHour = new JSpinner();
	private final JSpinner spinnerEndMin = new JSpinner();
	private final JSpinner spinnerEndSec = new JSpinner();
	private final JButton btnOk = new JButton();
	private final JButton btnCancel = new JButton();
	private final ButtonGroup btnGroup = new ButtonGroup();
	/**
	 * Starts as Cancel, so hiding the dialog any way other than OK, such as through its close box,
	 * leaves the result as Cancel.
	 */
	private DialogResult dlgResult = DialogResult.Cancel;
	/**
	 * Defaults to EVENT to match optBtnEvent, which jbInit preselects; after that only the two
	 * radio listeners change it.
	 */
	private MinuteFileInfo.RecordingType recType = MinuteFileInfo.RecordingType.EVENT;
	/**
	 * Supplies both the list of dates shown in the combos and the lookup that turns a combo string
	 * back into a RecordingDate.
	 */
	private CameraInfo selectedCam;
	private boolean isStandalone;
	
	/**
	 * Create the dialog.
	 */
	public ExportDialog(PositionMarker currentPosition, CameraInfo cam, boolean isStandalone) {
		setBounds(100, 100, 521, 333);
		// jbInit must run before the combos and spinners are filled below, because it installs the
		// spinner models whose maxima are read later; any failure is only printed and construction
		// goes on with whatever was built.
		try {
			jbInit();
			// The ButtonGroup makes the two radio buttons exclusive, so selecting one clears the
			// other.
			btnGroup.add(optBtnEvent);
			btnGroup.add(optBtnPeriodic);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		this.selectedCam = cam;
		this.isStandalone = isStandalone;
		
		NavigableSet<RecordingDate> recDates = selectedCam.getRecordingDates();
		RecordingDate currentDate = currentPosition.getRecDate();
		String defaultStartDate = null;
		// Dates are added to both combos in the set's iteration order, so the end combo's last
		// item is the set's last date; defaultStartDate keeps the display string of the date equal
		// to the current position's date.
		for (RecordingDate aDate : recDates) {
			if (aDate.compareTo(currentDate)==0) {
				defaultStartDate = aDate.toString();
			}
			comboStartDate.addItem(aDate.toString());
			comboEndDate.addItem(aDate.toString());
		}
		
		// When no date matches, the start combo keeps the item DefaultComboBoxModel auto-selects
		// on the first add, which is the first date.
		if (defaultStartDate!=null)
			comboStartDate.setSelectedItem(defaultStartDate);
			
		// Start time is copied from the current position: its hour plus the minute and second of
		// its timestamp.
		spinnerStartHour.setValue(currentPosition.getHour());
		spinnerStartMin.setValue(currentPosition.getTimestamp().getMinute());
		spinnerStartSec.setValue(currentPosition.getTimestamp().getSecond());
		
		comboEndDate.setSelectedIndex(comboEndDate.getItemCount()-1);
		// Each end spinner is set to its model maximum, giving 23:59:59, so by default the range
		// runs to the end of the last listed day.
		spinnerEndHour.setValue(((SpinnerNumberModel)spinnerEndHour.getModel()).getMaximum());
		spinnerEndMin.setValue(((SpinnerNumberModel)spinnerEndMin.getModel()).getMaximum());
		spinnerEndSec.setValue(((SpinnerNumberModel)spinnerEndSec.getModel()).getMaximum());
	}

	/**
	 * Uses a null layout, so every component is placed by its setBounds call; being modal,
	 * setVisible(true) blocks the caller until OK or Cancel hides the dialog.
	 */
	private void jbInit() throws Exception {
		getContentPane().setLayout(null);
		setModal(true);
		getContentPane().setBackground(UIManager.getColor("Panel.background"));
		setTitle("IQrecorder Export Options");
		{
			getContentPane().add(saveAsLabel);
			saveAsLabel.setForeground(new Color(102, 153, 204));
			saveAsLabel.setText("Save as:");
			saveAsLabel.setBounds(165, 20, 78, 24);
		}
		{
			getContentPane().add(txtSavePath);
			txtSavePath.setBounds(165, 54, 225, 25);
		}
		{
			getContentPane().add(btnBrowse);
			btnBrowse.addActionListener(new BtnBrowseActionListener());
			btnBrowse.setText("Browse...");
			btnBrowse.setBounds(405, 54, 87, 25);
		}
		{
			getContentPane().add(panelStart);
			panelStart.setBorder(new TitledBorder(null, "Start:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(102, 153, 204)));
			panelStart.setLayout(null);
			panelStart.setBounds(25, 130, 160, 145);
			{
				startDateLabel.setBounds(15, 25, 66, 16);
				panelStart.add(startDateLabel);
				startDateLabel.setText("Date:");
			}
			{
				comboStartDate.setBounds(15, 45, 130, 27);
				// The start combo gets a fresh empty model and the end combo keeps its default
				// empty one; the constructor fills both.
				comboStartDate.setModel(new DefaultComboBoxModel(new String[] {
				}));
				comboStartDate.setActionCommand("");
				panelStart.add(comboStartDate);
			}
			{
				startTimeLabel.setBounds(15, 80, 66, 16);
				panelStart.add(startTimeLabel);
				startTimeLabel.setText("Time:");
			}
			{
				spinnerStartHour.setBounds(15, 100, 41, 24);
				{
					// Hour spinner runs 0 to 23 in steps of 1; the minute and second spinners
					// below use the same pattern with 0 to 59.
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(23));
					spinnerStartHour.setModel(spinnerNumberModel);
				}
				panelStart.add(spinnerStartHour);
			}
			{
				spinnerStartMin.setBounds(60, 100, 41, 24);
				{
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(59));
					spinnerStartMin.setModel(spinnerNumberModel);
				}
				panelStart.add(spinnerStartMin);
			}
			{
				spinnerStartSec.setBounds(105, 100, 41, 24);
				{
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(59));
					spinnerStartSec.setModel(spinnerNumberModel);
				}
				panelStart.add(spinnerStartSec);
			}
		}
		{
			getContentPane().add(panelType);
			panelType.setBorder(new TitledBorder(null, "Type:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(102, 153, 204)));
			panelType.setLayout(null);
			panelType.setBounds(25, 25, 120, 80);
			{
				optBtnEvent.setBounds(10, 20, 97, 24);
				// Preselected so the visible choice matches the initial recType.
				optBtnEvent.setSelected(true);
				optBtnEvent.addActionListener(new OptBtnEventActionListener());
				panelType.add(optBtnEvent);
				optBtnEvent.setText("Events");
			}
			{
				optBtnPeriodic.setBounds(10, 50, 97, 24);
				optBtnPeriodic.addActionListener(new OptBtnPeriodicActionListener());
				panelType.add(optBtnPeriodic);
				optBtnPeriodic.setText("Periodic");
			}
		}
		{
			getContentPane().add(panelEnd);
			panelEnd.setBorder(new TitledBorder(null, "End:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(102, 153, 204)));
			panelEnd.setLayout(null);
			panelEnd.setBounds(220, 130, 160, 145);
			{
				panelEnd.add(endDateLabel);
				endDateLabel.setText("Date:");
				endDateLabel.setBounds(15, 25, 66, 16);
			}
			{
				panelEnd.add(comboEndDate);
				comboEndDate.setBounds(15, 45, 130, 27);
			}
			{
				panelEnd.add(endTimeLabel);
				endTimeLabel.setText("Time:");
				endTimeLabel.setBounds(15, 80, 66, 16);
			}
			{
				panelEnd.add(spinnerEndHour);
				{
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(23));
					spinnerEndHour.setModel(spinnerNumberModel);
				}
				spinnerEndHour.setBounds(15, 100, 41, 24);
			}
			{
				panelEnd.add(spinnerEndMin);
				{
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(59));
					spinnerEndMin.setModel(spinnerNumberModel);
				}
				spinnerEndMin.setBounds(60, 100, 41, 24);
			}
			{
				panelEnd.add(spinnerEndSec);
				{
					SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
					spinnerNumberModel.setStepSize(new Integer(1));
					spinnerNumberModel.setMinimum(new Integer(0));
					spinnerNumberModel.setMaximum(new Integer(59));
					spinnerEndSec.setModel(spinnerNumberModel);
				}
				spinnerEndSec.setBounds(105, 100, 41, 24);
			}
		}
		{
			getContentPane().add(btnOk);
			btnOk.addActionListener(new BtnOkActionListener());
			btnOk.setText("OK");
			btnOk.setBounds(405, 160, 87, 25);
		}
		{
			getContentPane().add(btnCancel);
			btnCancel.addActionListener(new BtnCancelActionListener());
			btnCancel.setText("Cancel");
			btnCancel.setBounds(405, 200, 87, 25);
		}
	}

	/**
	 * Each listener class just forwards its event to the matching protected handler method below.
	 */
	private class BtnOkActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			btnOk_actionPerformed(event);
		}
	}

	private class BtnCancelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			btnCancel_actionPerformed(e);
		}
	}

	private class OptBtnEventActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			optBtnEvent_actionPerformed(e);
		}
	}

	private class OptBtnPeriodicActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			optBtnPeriodic_actionPerformed(e);
		}
	}

	private class BtnBrowseActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			btnBrowse_actionPerformed(event);
		}
	}

	/**
	 * @return the dlgResult
	 */
	public DialogResult getDlgResult() {
		return dlgResult;
	}

	/**
	 * @return the recType
	 */
	public MinuteFileInfo.RecordingType getRecType() {
		return recType;
	}

	/**
	 * Trimmed text, so surrounding spaces typed in the field are dropped; it is non-empty only
	 * when OK was accepted.
	 */
	public String getSavePath() {
		return txtSavePath.getText().trim();
	}
	
	/**
	 * Looks the selected display string up through the camera to get the RecordingDate, then takes
	 * the hour directly and builds the timestamp from minute, second and 0; for example, 14:05:30
	 * gives hour 14 and FrameTimestamp(5, 30, 0).
	 */
	public PositionMarker getStartPosition() {
		PositionMarker position = new PositionMarker(); 

		String startDate = (String)comboStartDate.getSelectedItem();
		RecordingDate recDate = selectedCam.getRecDateFromDisplayString(startDate.trim());
		position.setRecDate(recDate);

		position.setHour(((Number)spinnerStartHour.getValue()).intValue());
		position.setTimestamp(new FrameTimestamp(((Number)spinnerStartMin.getValue()).intValue(), ((Number)spinnerStartSec.getValue()).intValue(), 0));
		
		return position;
	}
	
	/**
	 * Built the same way as the start position, except the timestamp's third argument is 900
	 * instead of 0, so the default end 23:59:59 gives hour 23 and FrameTimestamp(59, 59, 900).
	 */
	public PositionMarker getEndPosition() {
		PositionMarker position = new PositionMarker(); 

		String endDate = (String)comboEndDate.getSelectedItem();
		RecordingDate recDate = selectedCam.getRecDateFromDisplayString(endDate.trim());
		position.setRecDate(recDate);

		position.setHour(((Number)spinnerEndHour.getValue()).intValue());
		position.setTimestamp(new FrameTimestamp(((Number)spinnerEndMin.getValue()).intValue(), ((Number)spinnerEndSec.getValue()).intValue(), 900));
		
		return position;
	}

	
	protected void btnOk_actionPerformed(ActionEvent event) {
		// The message box title depends on the isStandalone flag passed to the constructor.
		String title = this.isStandalone ? "IQmedia Player" : "IQrecorder";
		
		// Checks run in order and only the first failure is shown; on any failure the dialog stays
		// open and dlgResult is left unchanged.
		if (!optBtnEvent.isSelected() && !optBtnPeriodic.isSelected()) {
			JOptionPane.showMessageDialog(this, "Please select an export type.", title, JOptionPane.ERROR_MESSAGE);
		} else if (txtSavePath.getText()==null || txtSavePath.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please specify where to save the exported file.", title, JOptionPane.ERROR_MESSAGE);
		} else {
			// Hiding the modal dialog returns control to the code that called setVisible(true),
			// which then reads the result.
			dlgResult = DialogResult.OK;
			this.setVisible(false);
		}
		
	}
	
	/**
	 * Cancel overwrites dlgResult even if it was OK before, then hides the dialog.
	 */
	protected void btnCancel_actionPerformed(ActionEvent e) {
		dlgResult = DialogResult.Cancel;
		this.setVisible(false);
	}
	
	/**
	 * recType is read both by the Browse handler for the suggested file name and by getRecType.
	 */
	protected void optBtnEvent_actionPerformed(ActionEvent e) {
		recType = MinuteFileInfo.RecordingType.EVENT;
	}
	
	protected void optBtnPeriodic_actionPerformed(ActionEvent e) {
		recType = MinuteFileInfo.RecordingType.PERIODIC;
	}
	
	/************************************************************************/
	/* FILE CHOOSER 														*/
	/************************************************************************/
	protected void btnBrowse_actionPerformed(ActionEvent event) {
		JFileChooser aviChooser = null;

		try {
			aviChooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter("AVI file", "avi");
			aviChooser.addChoosableFileFilter(filter);
			// Only the AVI extension filter is offered because the accept-all filter is turned
			// off.
			aviChooser.setAcceptAllFileFilterUsed(false);


		} catch (SecurityException exc) {
			exc.printStackTrace();
		}

		// Suggested name is "IQr_", then E for event or P for periodic, then the current date as
		// month, day and four-digit year, an underscore, and the 24-hour hour and minute; at 14:07
		// for an event export it ends "_1407.avi".
		Date today = new GregorianCalendar().getTime();
		DateFormat dateFormat = new SimpleDateFormat("MMddyyyy_HHmm");
		String fileName = String.format("IQr_%s_%s.avi", recType == MinuteFileInfo.RecordingType.EVENT ? "E" : "P", dateFormat.format(today));

		// A bare relative name fills the chooser's name field while the chooser keeps its own
		// starting directory.
		aviChooser.setSelectedFile(new File(fileName));
		int state = aviChooser.showSaveDialog(this);

		// Cancelling or an error in the save dialog leaves the path field as it was.
		if (state != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File file = aviChooser.getSelectedFile();
		// The absolute path is stored as chosen; the filter only limits which files are listed, so
		// a typed name without ".avi" is kept without it.
		txtSavePath.setText(file.getAbsolutePath());
	}
}
