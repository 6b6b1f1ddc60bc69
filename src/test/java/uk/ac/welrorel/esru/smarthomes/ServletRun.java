/*
 * Each constructor call performs one full request: it initialises the servlet from web.xml and
 * then calls service on mocked request and response objects. Afterwards a test can verify calls on
 * response and decode body with image. The static helpers each open their own JDBC connection to
 * insert, delete or count database state, so the helpers share no connection.
 */
package uk.ac.welrorel.esru.smarthomes;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Runs a chart servlet as the container does, with the init-params that
 * web.xml gives it, keeps what it writes, and loads the rows it reads.
 */
class ServletRun {

	/**
	 * A Mockito mock, so tests can verify setContentType and setIntHeader calls after the run.
	 */
	final HttpServletResponse response = mock(HttpServletResponse.class);
	/**
	 * Collects every byte the servlet writes to its output stream.
	 */
	final ByteArrayOutputStream body = new ByteArrayOutputStream();

	ServletRun(HttpServlet servlet, String... namesAndValues) throws Exception {
		Map<String, String> initParams = new HashMap<>();
		// The path is relative to the working directory, so tests must run from the project root.
		NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("init-param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			// An init-param's parent element is its servlet element, and its parameters apply only
			// when the servlet-name equals the servlet class's simple name.
			if (((Element) param.getParentNode()).getElementsByTagName("servlet-name").item(0).getTextContent()
					.equals(servlet.getClass().getSimpleName()))
				initParams.put(text(param, "param-name"), text(param, "param-value"));
		}
		ServletConfig config = mock(ServletConfig.class);
		// A name with no matching init-param returns null, just as the map does.
		when(config.getInitParameter(anyString())).thenAnswer(call -> initParams.get(call.getArgument(0)));
		servlet.init(config);

		HttpServletRequest req = mock(HttpServletRequest.class);
		// Arguments alternate name and value, so an odd count throws an index error. A null value
		// is allowed, and parameters that are not listed return null from the mock.
		for (int i = 0; i < namesAndValues.length; i += 2)
			when(req.getParameter(namesAndValues[i])).thenReturn(namesAndValues[i + 1]);
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener listener) { }
		});
		// The casts select the public service overload, the entry point a container calls.
		servlet.service((ServletRequest) req, (ServletResponse) response);
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	BufferedImage image() throws Exception {
		// Returns null when no ImageIO reader recognises the body's bytes.
		return ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
	}

	static double redShare(BufferedImage image) {
		int red = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				// A pixel counts as red when red is above 200 and green and blue are both below
				// 80; 0xFF2020 counts, but pink 0xFF8080 does not.
				if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80)
					red++;
			}
		return (double) red / (image.getWidth() * image.getHeight());
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/smarthomes?useSSL=false", "manager", "DB_PASSWORD");
	}

	static int openConnections() throws Exception {
		Thread.sleep(200); // the server counts a connection out a moment after it is closed
		try (Connection con = connect();
				ResultSet rs = con.createStatement().executeQuery("show global status like 'Threads_connected'")) {
			rs.next();
			// Column 2 holds the status value; column 1 holds the variable name.
			return rs.getInt(2);
		}
	}

	static void insert(String eboxId, String item, int minutesAgo, double value) throws Exception {
		try (Connection con = connect(); PreparedStatement st = con.prepareStatement(
				"insert into monitored (m_id, m_item, datetime, value) values (?, ?, NOW() - INTERVAL ? MINUTE, ?)")) {
			st.setString(1, eboxId);
			st.setString(2, item);
			st.setInt(3, minutesAgo);
			st.setDouble(4, value);
			st.executeUpdate();
		}
	}

	static void delete(String eboxId) throws Exception {
		// Removes every row for the box, whatever its item.
		try (Connection con = connect(); PreparedStatement st = con.prepareStatement("delete from monitored where m_id = ?")) {
			st.setString(1, eboxId);
			st.executeUpdate();
		}
	}
}
