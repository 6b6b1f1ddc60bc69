/*
 * Runs the IndoorParametersChart servlet against the local smarthomes database. Before each test,
 * six co readings spread over three days are inserted for one box, and after each test they are
 * deleted. Every chart request must declare a JPEG response. Tests compare the image size, the
 * share of red pixels, and the server's connection count before and after a run.
 */
package uk.ac.welrorel.esru.smarthomes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import java.awt.image.BufferedImage;
import java.time.Year;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IndoorParametersChartTest {

	private static final String BOX = "test-indoor";

	@Before
	public void insertRowsOnSeveralDays() throws Exception {
		// Each row is {days ago, hours ago, value}, and the minute offset is (days*24+hours)*60;
		// for example, {3,2,20} stores 20 at 4440 minutes ago.
		int[][] daysHoursValues = { { 3, 2, 20 }, { 3, 5, 24 }, { 2, 1, 28 }, { 2, 7, 16 }, { 1, 3, 22 }, { 1, 6, 30 } };
		for (int[] row : daysHoursValues)
			ServletRun.insert(BOX, "co", (row[0] * 24 + row[1]) * 60, row[2]);
	}

	@After
	public void removeRows() throws Exception {
		ServletRun.delete(BOX);
	}

	private BufferedImage chart(String frequency) throws Exception {
		// The range runs from last year to next year, so readings from three days ago stay inside
		// it even across a new year.
		int year = Year.now().getValue();
		ServletRun run = new ServletRun(new IndoorParametersChart(), "eboxId", BOX, "environmentParameter", "co",
				"frequency", frequency, "fromYear", String.valueOf(year - 1), "toYear", String.valueOf(year + 1),
				"hostOfDBMS", "localhost");
		verify(run.response).setContentType("image/jpeg");
		return run.image();
	}

	@Test
	public void chartsDailyAveragesAsBars() throws Exception {
		BufferedImage image = chart("Daily");
		assertEquals(500, image.getWidth());
		assertEquals(300, image.getHeight());
		// Daily bars should fill more than a tenth of the image with red.
		assertTrue(ServletRun.redShare(image) > 0.1);
	}

	@Test
	public void closesItsConnection() throws Exception {
		int before = ServletRun.openConnections();
		chart("Daily");
		// An equal count shows that the servlet closed the connection it opened.
		assertEquals(before, ServletRun.openConnections());
	}

	@Test
	public void chartsHourlyAveragesAsALine() throws Exception {
		double redShare = ServletRun.redShare(chart("Hourly"));
		// A line chart covers some red pixels but stays far below the share that bars fill.
		assertTrue(redShare > 0.003);
		assertTrue(redShare < 0.1);
	}
}
