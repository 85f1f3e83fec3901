/*
 * Shows an HTML help page in a read-only editor pane inside a scroll pane, with a Close button
 * pinned to the bottom right. The constructor builds the layout and stores the resource name, but
 * the page is loaded only when the window first opens. Activated links replace the shown page in
 * the same pane. Close goes through the normal window-closing path, so the dialog is disposed.
 */
package com.SollaNia.IQRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Pop up window for help
 */
public class HelpWindow extends JDialog {
	private SpringLayout springLayout;
	private final JButton btnClose = new JButton();
	private final JScrollPane scrollPane = new JScrollPane();
	private final JEditorPane editorPane = new JEditorPane();
	private String helpFileName;

	public HelpWindow(String title, String helpFileName) {

		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new EditorPaneHyperlinkListener());

		setBounds(100, 100, 810, 662);
		// Disposing on close lets the Close button's synthetic WINDOW_CLOSING event free the
		// dialog.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		try {
			this.jbInit();
			setTitle(title);
			this.helpFileName = helpFileName;
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private void jbInit() throws Exception {
		springLayout = new SpringLayout();
		getContentPane().setLayout(springLayout);
		this.addWindowListener(new ThisWindowListener());
		getContentPane().setName("");
		getContentPane().add(btnClose);
		// The button is 80 px wide (-92 to -12) and 30 px tall (-41 to -11), measured from the
		// bottom-right corner.
		springLayout.putConstraint(SpringLayout.EAST, btnClose, -12,
				SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, btnClose, -92,
				SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, btnClose, -11,
				SpringLayout.SOUTH, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, btnClose, -41,
				SpringLayout.SOUTH, getContentPane());
		btnClose.addActionListener(new BtnCloseActionListener());
		btnClose.setText("Close");
		getContentPane().add(scrollPane);
		// Ending 51 px above the bottom leaves a 10 px gap above the button's top edge at -41.
		springLayout.putConstraint(SpringLayout.SOUTH, scrollPane, -51,
				SpringLayout.SOUTH, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, scrollPane, 0,
				SpringLayout.NORTH, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, scrollPane, 0,
				SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, scrollPane, 0,
				SpringLayout.WEST, getContentPane());

		scrollPane.setViewportView(editorPane);

	}

	private class ThisWindowListener extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			HelpWindow.this.this_windowOpened(e);
		}
	}

	private class EditorPaneHyperlinkListener implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			HelpWindow.this.editorPane_hyperlinkUpdate(e);
		}
	}

	private class BtnCloseActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			HelpWindow.this.btnClose_actionPerformed(e);
		}
	}

	// Load the help page when the window is opened for the first time.
	protected void this_windowOpened(WindowEvent e) {
		try {
			// getResource resolves the name relative to this class's package unless it starts with
			// '/'; windowOpened fires once, so the page loads only on the first showing.
			editorPane.setPage(HelpWindow.class.getResource(helpFileName));

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	protected void editorPane_hyperlinkUpdate(HyperlinkEvent ev) {
		// Only clicks count; ENTERED and EXITED hover events are ignored.
		if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				editorPane.setPage(ev.getURL());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void btnClose_actionPerformed(ActionEvent e) {
		// processWindowEvent runs the window listeners and then the DISPOSE_ON_CLOSE default.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
}
