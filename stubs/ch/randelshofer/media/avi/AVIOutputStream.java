/*
 * Stand-in for Werner Randelshofer's ch.randelshofer.media.avi.AVIOutputStream,
 * which no registry serves. Only the members the project calls; it hands on to
 * the Monte Media Library's org.monte.media.avi.AVIOutputStream and writes a
 * Motion-JPEG AVI holding every frame written, at the rate set.
 */
package ch.randelshofer.media.avi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class AVIOutputStream {
	public enum VideoFormat {
		JPG
	}

	private final org.monte.media.avi.AVIOutputStream out;
	private int timeScale = 1;
	private int frameRate = 30;
	private int track = -1;

	public AVIOutputStream(File file, VideoFormat format) throws IOException {
		out = new org.monte.media.avi.AVIOutputStream(file);
	}

	public void setTimeScale(int timeScale) {
		this.timeScale = timeScale;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * Write an image as the next JPEG frame. The first frame fixes the size of
	 * the video, the time scale and the frame rate.
	 */
	public void writeFrame(BufferedImage image) throws IOException {
		if (track < 0) {
			track = out.addVideoTrack("MJPG", timeScale, frameRate, image.getWidth(), image.getHeight(), 24, 1);
		}
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpg);
		out.writeSample(track, jpg.toByteArray(), 0, jpg.size(), true);
	}

	public void close() throws IOException {
		out.close();
	}
}
