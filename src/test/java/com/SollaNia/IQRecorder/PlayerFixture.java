/*
 * Base class for the player tests. It starts PlaybackApplet either through its main, answering the
 * setup dialog, or with the same setters main uses, then reads the player's private fields by
 * reflection and clicks its buttons. usePlayer sets applet and panel, which position, find and
 * click read, so it must run first. Swing work goes through onEdt, which blocks the test thread
 * until the event thread has run it, while waitFor polls every 50 ms until a condition holds or
 * TIME_LIMIT_MS runs out. closeWindows tears down after each test.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: starts the IQmedia Player under the display, reaches into its
 * window and waits on it.
 */
public class PlayerFixture {
	/**
	 * Upper bound for each waitFor, in milliseconds; once it passes, the test fails and names what
	 * it was waiting for.
	 */
	public static final long TIME_LIMIT_MS = 30000;

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected PlaybackApplet applet;
	protected PlaybackPanel panel;
	/** the camera's DNS name or IP typed in the setup dialog */
	protected String cameraIp = "";

	/**
	 * Polled by waitFor; an exception from met ends the wait at once instead of being retried.
	 */
	public interface Condition {
		boolean met() throws Exception;
	}

	@After
	public void closeWindows() throws Exception {
		// closeMessage runs only while a box is showing, because it would otherwise wait the full
		// time limit for one. Five rounds bound the loop if boxes keep appearing.
		for (int i = 0; i < 5 && showingMessage() != null; i++) {
			closeMessage();
		}
		onEdt(new Callable<Object>() {
			public Object call() {
				// applet is still null when the test never called usePlayer.
				if (applet != null) applet.stop();
				for (Window w : Window.getWindows()) w.dispose();
				return null;
			}
		});
	}

	/**
	 * Start the program through its main, answering the setup dialog with a
	 * Local PC folder and a camera name.
	 */
	protected void startThroughMain(final File recRoot, final String camName) throws Exception {
		PlaybackApplet.main(new String[0]);
		// After main returns, the setup dialog is looked for by type among the showing windows.
		final OnCamSetup dlg = waitForWindow(OnCamSetup.class);
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				((JTextField) field(dlg, "txtFileSystemRecRoot")).setText(recRoot.getPath());
				((JTextField) field(dlg, "txtCameraName")).setText(camName);
				((JTextField) field(dlg, "txtCameraIP")).setText(cameraIp);
				return null;
			}
		});
		// Submitting can lead to a modal window, and invokeAndWait would hold the test thread
		// until that window closed, so clickLater is used. The player frame is then found by its
		// title.
		clickLater(dlg, "btnSubmit");
		JFrame frame = waitFor("the player window", new Callable<JFrame>() {
			public JFrame call() {
				for (Frame f : Frame.getFrames()) {
					if (f.isShowing() && "IQmedia Player".equals(f.getTitle())) return (JFrame) f;
				}
				return null;
			}
		});
		// The applet is taken as the first component of the frame's content pane.
		usePlayer((PlaybackApplet) frame.getContentPane().getComponent(0));
	}

	/**
	 * Start the program the way its main does, with the setters, for an FTP
	 * server on a port of its own.
	 */
	protected void startWithSetters(final String ftpServer, final int ftpPort, final String recRoot, final String user,
			final String password, final String camName) throws Exception {
		usePlayer(onEdt(new Callable<PlaybackApplet>() {
			public PlaybackApplet call() {
				PlaybackApplet player = new PlaybackApplet();
				JFrame frame = new JFrame("IQmedia Player");
				player.setUseHttp(false);
				player.setIsFileSystem(false);
				player.setFtpServer(ftpServer);
				player.setFtpPort(ftpPort);
				player.setRecRoot(recRoot);
				player.setFtpUsername(user);
				player.setFtpPassword(password);
				player.setCameraName(camName);
				player.setParentFrame(frame);
				// The applet's current size becomes its preferred size, which pack then gives to
				// the frame.
				player.setPreferredSize(player.getSize());
				frame.getContentPane().add(player);
				frame.pack();
				frame.setVisible(true);
				// start comes last, once every setting is in place and the frame is showing.
				player.start();
				return player;
			}
		}));
	}

	protected void usePlayer(PlaybackApplet theApplet) throws Exception {
		applet = theApplet;
		// Read from the applet's private playbackPanel field; position, find and click all use it.
		panel = (PlaybackPanel) field(applet, "playbackPanel");
	}

	/**
	 * @return the position of the frame shown, as "date, hour:minute:second.ms"
	 */
	protected String position() throws Exception {
		return onEdt(new Callable<String>() {
			public String call() throws Exception {
				Object pos = field(panel, "currentPosition");
				// Returns null while the marker has no timestamp, as before any frame shows.
				// Otherwise toString gives text such as "12/8/2026, 9:15:0.0", with no zero
				// padding of minute or second.
				return field(pos, "timestamp") == null ? null : pos.toString();
			}
		});
	}

	protected void waitForPosition(final String expected) throws Exception {
		waitFor("position " + expected, new Condition() {
			public boolean met() throws Exception {
				// expected is the receiver, so a null position simply counts as not reached yet.
				return expected.equals(position());
			}
		});
	}

	/** Pick a date (its index), hour, minute and second, and Find. */
	protected void find(final int dateIndex, final int hour, final int min, final int sec) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				JComboBox comboDate = (JComboBox) field(panel, "comboDate");
				// The action command is set before setSelectedIndex, so the action event that the
				// selection fires carries "NoPause".
				comboDate.setActionCommand("NoPause");
				comboDate.setSelectedIndex(dateIndex);
				((JComboBox) field(panel, "comboHour")).setSelectedItem(hour);
				((JSpinner) field(panel, "spinnerMin")).setValue(min);
				((JSpinner) field(panel, "spinnerSec")).setValue(sec);
				return null;
			}
		});
		// Find is clicked in a second event-thread task, after the fields are set.
		click("btnFind");
	}

	/** @return the position at the date, hour, minute and second */
	protected static PositionMarker at(RecordingDate date, int hour, int min, int sec) {
		PositionMarker pos = new PositionMarker();
		pos.setRecDate(date);
		pos.setHour(hour);
		pos.setTimestamp(new FrameTimestamp(min, sec, 0));
		return pos;
	}

	/** Click a button of the player and wait for its action to end. */
	protected void click(String buttonName) throws Exception {
		click(panel, buttonName);
	}

	protected static void click(Object owner, String buttonName) throws Exception {
		final AbstractButton button = (AbstractButton) field(owner, buttonName);
		onEdt(new Callable<Object>() {
			public Object call() {
				// doClick runs the listeners on the event thread; onEdt returns when they have
				// finished, not when work they start elsewhere ends.
				button.doClick();
				return null;
			}
		});
	}

	/** Click a button without waiting, for one that opens a modal dialog. */
	protected static void clickLater(Object owner, String buttonName) throws Exception {
		final AbstractButton button = (AbstractButton) field(owner, buttonName);
		// invokeLater returns at once, whereas onEdt would block until a modal dialog opened by
		// the click was closed, and the test could then never reach that dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** @return the text of the message box showing, or null */
	protected static String showingMessage() throws Exception {
		JOptionPane pane = findIn(showingDialog(), JOptionPane.class);
		// String.valueOf is used because the message is an Object; a null message gives "null".
		return pane == null ? null : String.valueOf(pane.getMessage());
	}

	/** Wait for a message box, close it and return its text. */
	protected static String closeMessage() throws Exception {
		String message = waitFor("a message box", new Callable<String>() {
			public String call() throws Exception {
				return showingMessage();
			}
		});
		// Looked up again after the wait. dispose closes the box without choosing any of its
		// options.
		final JDialog dlg = showingDialog();
		onEdt(new Callable<Object>() {
			public Object call() {
				dlg.dispose();
				return null;
			}
		});
		return message;
	}

	protected static JDialog showingDialog() {
		for (Window w : Window.getWindows()) {
			// Returns the first showing JDialog, in Window.getWindows order, that holds a
			// JOptionPane anywhere in its tree.
			if (w.isShowing() && w instanceof JDialog && findIn(w, JOptionPane.class) != null) return (JDialog) w;
		}
		return null;
	}

	protected static <T extends Window> T waitForWindow(final Class<T> type) throws Exception {
		return waitFor(type.getSimpleName(), new Callable<T>() {
			public T call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && type.isInstance(w)) return type.cast(w);
				}
				return null;
			}
		});
	}

	protected static <T> T findIn(Component c, Class<T> type) {
		// Search is depth-first with children in order. A null c gives null, which showingMessage
		// relies on when no dialog is showing.
		if (c == null) return null;
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = findIn(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIME_LIMIT_MS;
		// The condition is checked before any sleep, so one already met returns at once; fail
		// throws an AssertionError, which ends the loop.
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	protected static <T> T waitFor(String what, final Callable<T> value) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		waitFor(what, new Condition() {
			public boolean met() throws Exception {
				// Each poll overwrites the value, so the first non-null one is what ends the wait
				// and is returned.
				result.set(value.call());
				return result.get() != null;
			}
		});
		return result.get();
	}

	protected static <T> T onEdt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		// invokeAndWait blocks until the task has run, and it throws an Error if called on the
		// event thread itself, so these helpers belong on the test thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	protected static Object field(Object owner, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, so fields declared private in
		// a parent are found too; the first class that declares the name wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
