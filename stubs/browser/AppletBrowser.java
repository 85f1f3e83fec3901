/*
 * Stand-in for a web browser with a Java plug-in, which cannot be had here.
 * It does what the plug-in does for the playback applet in the camera's web
 * page: an AppletStub and AppletContext give the applet its document base (the
 * camera's URL), a code base and the page's parameters, showStatus prints; it
 * puts the applet in a window and calls init(), then start(). Closing the
 * window calls stop() and destroy().
 *
 * Usage: AppletBrowser <document base URL> [name=value ...]
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.SollaNia.IQRecorder.PlaybackApplet;

public class AppletBrowser implements AppletStub, AppletContext {
	private final URL documentBase;
	private final Map<String, String> params;
	private final JApplet applet;

	public AppletBrowser(JApplet applet, URL documentBase, Map<String, String> params) {
		this.applet = applet;
		this.documentBase = documentBase;
		this.params = params;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: AppletBrowser <document base URL> [name=value ...]");
			System.exit(2);
		}
		final URL docBase = new URL(args[0]);
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AppletBrowser(new PlaybackApplet(), docBase, params).open().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		});
	}

	/**
	 * Show the applet in a window, then init() and start() it, on the Swing event thread.
	 * 
	 * @return the window
	 */
	public JFrame open() {
		JFrame frame = new JFrame("Applet " + documentBase);
		applet.setStub(this);
		applet.setPreferredSize(applet.getSize());
		frame.getContentPane().add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
		return frame;
	}

	// AppletStub

	public boolean isActive() {
		// Always true in this stub, whereas a browser reports an applet active only from just
		// before start() until just before stop().
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		try {
			return new URL(documentBase, "./");
		} catch (MalformedURLException e) {
			return documentBase;
		}
	}

	public String getParameter(String name) {
		for (Map.Entry<String, String> p : params.entrySet()) {
			// applet parameter names are not case-sensitive
			if (p.getKey().equalsIgnoreCase(name)) return p.getValue();
		}
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public void showStatus(String status) {
		System.out.println("Status: " + status);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(applet));
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Always null here, whereas AppletContext.getImage gives an Image for the URL.
	 */
	public Image getImage(URL url) {
		return null;
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
