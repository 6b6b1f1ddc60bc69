/*
 * Stand-in for the com.sun.image.codec.jpeg package that Java removed and no
 * registry serves: only the member that jCharts' JPEGEncoder13 calls.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {

	public void setQuality(float quality, boolean forceBaseline);
}
