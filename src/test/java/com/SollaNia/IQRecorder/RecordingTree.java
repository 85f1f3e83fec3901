package com.SollaNia.IQRecorder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test helper: writes a small recording tree as the cameras lay it out
 * (shared/IQR-FORMAT.md): root/cam1/ipaddress and root/cam1/yyMMdd/HH/minute files
 * of real JPEG frames, the index at the end. Its main writes the tree into the
 * folder named on the command line, to try the program with.
 */
public class RecordingTree {
	public static final String CAMERA = "cam1";
	public static final String DATE1 = "261208";
	public static final String DATE2 = "261209";
	public static final int WIDTH = 160;
	public static final int HEIGHT = 120;
	public static final int FRAMES = 3;
	public static final int DELTA_MS = 200;

	/** date dir, hour dir, minute file names */
	public static final String[][] FILES = {
		{ DATE1, "09", "p00000059.iqr", "e15001510.iqr", "p30003059.iqr" },
		{ DATE1, "10", "e05000520.iqr", "e20002030.iqr" },
		{ DATE2, "08", "p00000059.iqr", "e45004530.iqr" },
		{ DATE2, "13", "e10001030.iqr", "p11001159.iqr" },
	};

	public static void main(String[] args) throws IOException {
		write(new File(args[0]));
		System.out.println("Wrote recordings of camera " + CAMERA + " under " + new File(args[0]).getAbsolutePath());
	}

	/**
	 * Write the tree under root.
	 * 
	 * @return the camera dir
	 */
	public static File write(File root) throws IOException {
		File camDir = new File(root, CAMERA);
		camDir.mkdirs();
		Files.write(new File(camDir, "ipaddress").toPath(), "localhost:8080\n".getBytes());
		// n runs across all files, so file k holds frames 3k to 3k+2, and no two frames in the
		// tree are the same image.
		int n = 0;
		for (String[] hour : FILES) {
			for (int i = 2; i < hour.length; i++) {
				writeMinuteFile(new File(camDir, hour[0] + "/" + hour[1] + "/" + hour[i]), n++);
			}
		}
		return camDir;
	}

	public static void writeMinuteFile(File file, int seed) throws IOException {
		file.getParentFile().mkdirs();
		byte[][] jpegs = new byte[FRAMES][];
		for (int i = 0; i < FRAMES; i++) {
			jpegs[i] = jpeg(seed * FRAMES + i);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(minuteFile(jpegs));
		out.close();
	}

	public static byte[] jpeg(int n) throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// Hue steps by 0.07 per frame and the label names the frame, so every JPEG differs in
		// bytes.
		g.setColor(new Color(Color.HSBtoRGB(n * 0.07f, 0.8f, 0.9f)));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.BLACK);
		g.drawString("frame " + n, 20, 60);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Bytes of a minute file holding the frames, DELTA_MS apart.
	 */
	public static byte[] minuteFile(byte[][] jpegs) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Ten bytes, written at both ends of the file.
		byte[] signature = "IQRECV1.0\0".getBytes("US-ASCII");
		out.write(signature);
		int[] offsets = new int[jpegs.length];
		for (int i = 0; i < jpegs.length; i++) {
			// Offsets count from the end of the leading signature, so the first frame is at 0.
			offsets[i] = out.size() - signature.length;
			// Each frame has its size written before and after it, 8 bytes beyond the JPEG.
			writeInt(out, jpegs[i].length);
			out.write(jpegs[i]);
			writeInt(out, jpegs[i].length);
		}
		// The last frame's size once more, then 8 zero bytes, then the index.
		writeInt(out, jpegs[jpegs.length - 1].length);
		out.write(new byte[8]);
		for (int i = 0; i < jpegs.length; i++) {
			writeInt(out, offsets[i]);
			// Each index entry is 12 bytes: offset, time in ms (0, 200, 400 for three frames) and
			// a zero.
			writeInt(out, i * DELTA_MS);
			writeInt(out, 0);
		}
		// Index length in bytes, 36 for three frames, ahead of the closing signature.
		writeInt(out, 12 * jpegs.length);
		out.write(signature);
		return out.toByteArray();
	}

	/**
	 * JPEG bytes of a frame as they stand in a minute file.
	 */
	public static byte[] frameOf(File minuteFile, int index) throws IOException {
		byte[] bytes = Files.readAllBytes(minuteFile.toPath());
		// Skips the 10-byte signature. index must be below the frame count, since the loop has no
		// other end.
		int pos = 10;
		for (int i = 0; ; i++) {
			int size = readInt(bytes, pos);
			if (i == index) {
				byte[] jpeg = new byte[size];
				System.arraycopy(bytes, pos + 4, jpeg, 0, size);
				return jpeg;
			}
			// Steps past the size, the JPEG and the repeated size.
			pos += size + 8;
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		// Little-endian. ByteArrayOutputStream.write keeps only the low 8 bits, so 300 is written
		// as 2C 01 00 00.
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
	}
}
