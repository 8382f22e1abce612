/*
 * Stand-in for the Nokia UI API, which no registry serves: only the members that DitheredGradient
 * calls. DirectUtils hands out an implementation that draws through MIDP Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
	int TYPE_USHORT_4444_ARGB = 4444;
	int TYPE_INT_8888_ARGB = 8888;

	int getAlphaComponent();

	void setARGBColor(int argb);

	int getNativePixelFormat();

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
