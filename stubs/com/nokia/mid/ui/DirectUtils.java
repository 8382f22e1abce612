/*
 * Stand-in for the Nokia UI API, which no registry serves: only the members that DitheredGradient
 * calls, drawing through MIDP Graphics (drawRGB); its pixels are drawn opaque, as DitheredGradient
 * asks (transparency false). MIDP's fillRect has no alpha, so the colour's
 * alpha is kept only to be read back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static class Direct implements DirectGraphics {
		private final Graphics g;
		private int alpha = 0xFF;

		Direct(Graphics g) {
			this.g = g;
		}

		public int getAlphaComponent() {
			return alpha;
		}

		public void setARGBColor(int argb) {
			alpha = (argb >>> 24) & 0xFF;
			g.setColor(argb & 0xFFFFFF);
		}

		public int getNativePixelFormat() {
			return TYPE_INT_8888_ARGB;
		}

		public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			int[] opaque = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					opaque[row * width + col] = 0xFF000000 | pixels[offset + row * scanlength + col];
				}
			}
			g.drawRGB(opaque, 0, width, x, y, width, height, false);
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col] & 0xFFFF;
					argb[row * width + col] = 0xFF000000 | (((p >> 8) & 0xF) * 17 << 16) | (((p >> 4) & 0xF) * 17 << 8) | ((p & 0xF) * 17);
				}
			}
			g.drawRGB(argb, 0, width, x, y, width, height, false);
		}
	}
}
