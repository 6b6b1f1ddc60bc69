/*
 * Runs the RealTimeChart servlet with a resolution parameter against the local database. Each test
 * inserts its own co readings, and the box's rows are deleted after every test. The tests check
 * the chart size, the refresh header, red pixels, connection counts, and how the output depends on
 * resolution, including when the parameter is absent.
 */
package uk.ac.welrorel.esru.smarthomes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RealTimeChartTest {

	private static final String BOX = "test-realtime";

	@After
	public void removeRows() throws Exception {
		ServletRun.delete(BOX);
	}

	private static ServletRun chart(String resolution) throws Exception {
		return new ServletRun(new RealTimeChart(), "eboxId", BOX, "environmentParameter", "co", "resolution", resolution);
	}

	@Test
	public void chartsTheLastHourOfOneReading() throws Exception {
		// The readings at 40, 20 and 5 minutes ago all fall inside the last hour.
		ServletRun.insert(BOX, "co", 40, 12);
		ServletRun.insert(BOX, "co", 20, 30);
		ServletRun.insert(BOX, "co", 5, 18);

		ServletRun run = chart("1");

		verify(run.response).setContentType("image/jpeg");
		// The page is expected to ask the browser to reload every 600 seconds.
		verify(run.response).setIntHeader("Refresh", 600);
		BufferedImage image = run.image();
		assertEquals(600, image.getWidth());
		assertEquals(400, image.getHeight());
		assertTrue(ServletRun.redShare(image) > 0.003);
	}

	@Test
	public void sendsAMessageWhenThereAreNoRows() throws Exception {
		ServletRun run = chart("1");

		verify(run.response, atLeastOnce()).setContentType("image/jpeg");
		BufferedImage image = run.image();
		// With no rows the output must differ from the 600-pixel chart, contain no red, and still
		// contain a dark pixel.
		assertNotEquals(600, image.getWidth());
		assertEquals(0, ServletRun.redShare(image), 0);
		// The low byte of getRGB is blue, so white background pixels fail this test and dark text
		// pixels pass it.
		assertTrue(Arrays.stream(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
				.anyMatch(rgb -> (rgb & 0xff) < 100));
	}

	@Test
	public void closesItsConnection() throws Exception {
		int before = ServletRun.openConnections();
		chart("1");
		assertEquals(before, ServletRun.openConnections());
	}

	@Test
	public void chartsTheLastHourWithoutResolution() throws Exception {
		ServletRun.insert(BOX, "co", 40, 12);
		ServletRun.insert(BOX, "co", 5, 18);
		// This reading is 180 minutes old, outside one hour but inside six, so a resolution of 6
		// draws it and changes the bytes.
		ServletRun.insert(BOX, "co", 180, 90);

		byte[] withoutResolution = chart(null).body.toByteArray();

		// A missing resolution must produce exactly the same JPEG bytes as resolution 1.
		assertArrayEquals(chart("1").body.toByteArray(), withoutResolution);
		assertFalse(Arrays.equals(chart("6").body.toByteArray(), withoutResolution));
	}
}
