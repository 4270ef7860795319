// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Small PNG images drawn by the stand-in (avatars, icons, static maps). */
public class Png {

	/** A round avatar whose colour follows the seed ("" gives the grey default head). */
	public static byte[] avatar(String seed, int size) throws IOException {
		size = Math.max(16, Math.min(size, 400));
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = start(img);
		Color c = seed.isEmpty() ? new Color(0xB0B0B0) : Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
		g.setColor(c);
		g.fillOval(0, 0, size, size);
		g.setColor(Color.WHITE);
		g.fillOval(size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5);
		g.fillOval(size / 5, size * 3 / 5, size * 3 / 5, size / 2);
		return done(g, img);
	}

	/** A square app icon: a rounded square in the colour, a white ring in it. */
	public static byte[] icon(int rgb, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = start(img);
		g.setColor(new Color(rgb));
		g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(Math.max(2, size / 10)));
		g.drawOval(size / 4, size / 4, size / 2, size / 2);
		return done(g, img);
	}

	/**
	 * A static map: road grid at the zoom, and each marker drawn where it falls relative to the
	 * center (Web Mercator, 256-pixel tiles as Google's static maps).
	 */
	public static byte[] map(double lat, double lon, int zoom, int w, int h, double[][] markers) throws IOException {
		w = Math.max(16, Math.min(w, 640));
		h = Math.max(16, Math.min(h, 640));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = start(img);
		g.setColor(new Color(0xF2EFE9));
		g.fillRect(0, 0, w, h);
		double scale = 256 * Math.pow(2, zoom);
		double cx = x(lon) * scale, cy = y(lat) * scale;
		// roads every ~0.002 degrees (about 200 m), anchored to the world so they move with the center
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(Math.max(1, zoom - 12)));
		double step = 0.002;
		for (double l = Math.floor((lon - 0.02) / step) * step; l < lon + 0.02; l += step) {
			int px = (int) Math.round(x(l) * scale - cx + w / 2.0);
			g.drawLine(px, 0, px, h);
		}
		for (double l = Math.floor((lat - 0.02) / step) * step; l < lat + 0.02; l += step) {
			int py = (int) Math.round(y(l) * scale - cy + h / 2.0);
			g.drawLine(0, py, w, py);
		}
		g.setColor(new Color(0xD93025));
		for (double[] m : markers) {
			int px = (int) Math.round(x(m[1]) * scale - cx + w / 2.0);
			int py = (int) Math.round(y(m[0]) * scale - cy + h / 2.0);
			g.fillOval(px - 7, py - 20, 14, 14);
			g.fillPolygon(new int[] {px - 6, px + 6, px}, new int[] {py - 11, py - 11, py}, 3);
		}
		return done(g, img);
	}

	private static double x(double lon) {
		return (lon + 180) / 360;
	}

	private static double y(double lat) {
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static Graphics2D start(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	private static byte[] done(Graphics2D g, BufferedImage img) throws IOException {
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
