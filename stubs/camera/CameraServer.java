/*
 * Stand-in for the network camera, which cannot be had here: a plain HTTP
 * server on 127.0.0.1 over one camera's recordings folder
 * (<yyMMdd>/<HH>/<minute files>), answering what the playback program asks of
 * a camera:
 *   GET /hdisk/iqrecorder[/<date>[/<hour>]]        a directory listing, one entry a line
 *   GET /hdisk/iqrecorder/<date>/<hour>/<file>?offset=N   the file's bytes from N on
 *   GET /get.oid?2.4                                the camera name inside <xmp>...</xmp>
 *   GET /set.oid?...                                a reply without "error"
 *   GET /now.jpg...                                 a JPEG drawn when asked, the time on it
 * It takes no notice of credentials.
 *
 * Usage: CameraServer <port> <camera name> <recordings folder of the camera>
 */
package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CameraServer implements HttpHandler {
	private static final String REC_PATH = "/hdisk/iqrecorder";
	private final String camName;
	private final File recordings;
	private HttpServer server;

	public CameraServer(String camName, File recordings) {
		this.camName = camName;
		this.recordings = recordings;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: CameraServer <port> <camera name> <recordings folder of the camera>");
			System.exit(2);
		}
		CameraServer camera = new CameraServer(args[1], new File(args[2]));
		camera.start(Integer.parseInt(args[0]));
		System.out.println("Camera " + args[1] + " at http://127.0.0.1:" + camera.getPort() + "/ serving " + args[2]);
	}

	/**
	 * Start serving on 127.0.0.1 at a port, 0 for any free one.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		try {
			if (path.equals("/get.oid") && "2.4".equals(query)) {
				reply(exchange, 200, "text/html", ("<html><body><xmp>" + camName + "</xmp></body></html>").getBytes("UTF-8"));
			} else if (path.equals("/set.oid")) {
				reply(exchange, 200, "text/html", "<html><body><xmp>OK</xmp></body></html>".getBytes("UTF-8"));
			} else if (path.equals("/now.jpg")) {
				reply(exchange, 200, "image/jpeg", drawNow());
			} else if (path.equals(REC_PATH) || path.startsWith(REC_PATH + "/")) {
				File file = new File(recordings, path.substring(REC_PATH.length()));
				if (file.isDirectory()) {
					reply(exchange, 200, "text/html", listing(file).getBytes("UTF-8"));
				} else if (file.isFile()) {
					reply(exchange, 200, "application/octet-stream", readFrom(file, offset(query)));
				} else {
					reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
				}
			} else {
				reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", "error".getBytes("UTF-8"));
		}
	}

	/**
	 * The listing the camera's web server gives: a first and a last line, and
	 * one line an entry between them, a directory's name ending in "/".
	 */
	private static String listing(File dir) {
		StringBuilder sb = new StringBuilder("<html><body><table>\n");
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName() + (f.isDirectory() ? "/" : "");
			sb.append("<tr><td><a href=\"").append(name).append("\">").append(name).append("</a></td><td>")
					.append(f.isDirectory() ? "-" : String.valueOf(f.length())).append("</td></tr>\n");
		}
		return sb.append("</table></body></html>\n").toString();
	}

	private static long offset(String query) {
		if (query != null) {
			for (String param : query.split("[&?]")) {
				if (param.startsWith("offset=")) return Long.parseLong(param.substring("offset=".length()));
			}
		}
		return 0;
	}

	private static byte[] readFrom(File file, long offset) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] bytes = new byte[(int) Math.max(0, in.length() - offset)];
			in.seek(offset);
			in.readFully(bytes);
			return bytes;
		} finally {
			in.close();
		}
	}

	private static byte[] drawNow() throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 70, 130);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
