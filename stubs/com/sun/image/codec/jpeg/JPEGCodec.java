/*
 * Stand-in for the com.sun.image.codec.jpeg package that Java removed and no
 * registry serves: only the members that jCharts' JPEGEncoder13 calls. The
 * encoder writes the image as a JPEG through javax.imageio at the quality set.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {

	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new Param();
	}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out, final JPEGEncodeParam param) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionQuality(((Param) param).quality);
				ImageOutputStream stream = ImageIO.createImageOutputStream(out);
				writer.setOutput(stream);
				writer.write(null, new IIOImage(image, null, null), writeParam);
				stream.close();
				writer.dispose();
			}
		};
	}

	private static class Param implements JPEGEncodeParam {

		private float quality = 0.75f;

		public void setQuality(float quality, boolean forceBaseline) {
			this.quality = quality;
		}
	}
}
