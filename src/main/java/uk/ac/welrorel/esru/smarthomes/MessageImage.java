/*
 * Renders a text message as black text on a white RGB image, sized to the text plus a margin. A
 * throwaway graphics context supplies the font metrics before the real image exists.
 */
package uk.ac.welrorel.esru.smarthomes;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class MessageImage {

	// ###########################################################
	// makeMessageImage
	// 
	// Draws the message in the given font, black on white, on an
	// RGB image just large enough for it
	// ###########################################################
	public static BufferedImage makeMessageImage(String message, String fontName, int fontSize) {

		Font font = new Font(fontName, Font.PLAIN, fontSize);
		// A 1x1 image is used only to get a Graphics2D for measuring, because the final size
		// depends on the metrics.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics metrics = g.getFontMetrics(font);
		g.dispose();

		// Adds fontSize to each dimension, a half-fontSize margin on every side; with fontSize 20
		// and text 100 pixels wide, the image is 120 wide.
		BufferedImage bi = new BufferedImage(metrics.stringWidth(message) + fontSize,
				metrics.getHeight() + fontSize, BufferedImage.TYPE_INT_RGB);
		g = bi.createGraphics();
		g.setColor(Color.WHITE);
		// A new TYPE_INT_RGB image starts black, so the background must be filled white before
		// drawing.
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		// The baseline sits at the top margin plus the ascent, so the tallest glyphs start exactly
		// at the margin.
		g.drawString(message, fontSize / 2, fontSize / 2 + metrics.getAscent());
		g.dispose();
		return bi;
	}
}
