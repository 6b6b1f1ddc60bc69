/*
 * Stand-in for the com.sun.image.codec.jpeg package that Java removed and no
 * registry serves: only the member that jCharts' JPEGEncoder13 calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

	public void encode(BufferedImage image) throws IOException;
}
