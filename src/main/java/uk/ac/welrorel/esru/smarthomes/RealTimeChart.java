package uk.ac.welrorel.esru.smarthomes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jCharts.Chart;
import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.ChartDataException;
import org.jCharts.chartData.DataSeries;
import org.jCharts.encoders.JPEGEncoder13;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LineChartProperties;
import org.jCharts.types.ChartType;

public class RealTimeChart extends HttpServlet {

	// ###########################################################
	// init
	// 
	// Called by the servlet container to indicate to a servlet that
	// the servlet is being placed into service. The servlet calls
	// the init method passing an object implementing the 
	// ServletConfig interface. The ServletConfig interface returns 
	// initialization parameters and a ServletContext 
	// that servlet can use to gain information about its environment.
	// ###########################################################

	public void init() {

		try {
			super.init(); 
		}
		catch(Throwable th) {
			// NOP
		}
	}	 
	// ###########################################################
	// exportChart
	// 
	// Java encoding of a chart, writing it out to the browser
	// 
	// ###########################################################
	public void exportChart(Chart chart, HttpServletRequest req,
							HttpServletResponse response)
		throws Throwable {

		JPEGEncoder13.encode(chart,1.0f, response);
	}

	public void exportMessage(BufferedImage bi, HttpServletRequest req,
							HttpServletResponse response)
		throws Throwable {

		response.setContentType("image/jpeg");
		ImageIO.write(bi, "jpeg", response.getOutputStream());
	}
	// ###########################################################
	// 
	// validateParameters
	// 
	// overloaded for String and double
	// returns the default when the request value is missing or empty
	// ###########################################################

	private String validateParameters(String reqString,String replaceString)
	{
		if ( (reqString == null) || (reqString.length() == 0) )
			return replaceString;
		else
			return reqString;
	}

	private double validateParameters(String reqString, double replaceDouble)
	{
		if ( (reqString == null) || (reqString.length() == 0) )
			return replaceDouble;
		else
			return Double.parseDouble( reqString );
	}

	// ###########################################################
	// service
	// 
	// Queries the recent monitored values and writes the chart as a JPEG
	// ###########################################################
	public void service(HttpServletRequest req,
						HttpServletResponse response)
		throws IOException, ServletException {
		/*
		 * req.getParameter accesses the name,value pairs 
		 * passed to this servlet as a query string.
		 * Unless a value appears in the query string the
		 * variables are initialised with default values
		 */

		String environmentParameter = 
			validateParameters(req.getParameter("environmentParameter"),"id1");

		String timeSpan = validateParameters(req.getParameter("resolution"),"1");
				
		String eboxId = validateParameters(req.getParameter("eboxId"), "A061728964");

		response.setIntHeader("Refresh",10*60);
		
		/*
		 * The next statements set the x, y axis labels and graph title
		 * options onto an existing Chart Type
		 */
		
		String XAxisTitle = "Time";
		String YAxisTitle = "CO (ppm)";  // determined on the basis of selected environment parameter
		String Title =  "Concentration Profile";
		String[] legendLabels = { "CO (ppm)" };
		Paint[] paints = { new Color(255, 0, 0)};
		Stroke[] strokes = { new BasicStroke(4.0f)};
		Shape[] shapes = { null };

		// the database connection is set by the init-params in WEB-INF/web.xml
		String userName = validateParameters(getInitParameter("userName"), "user");
		String password = validateParameters(getInitParameter("password"), "DB_PASSWORD");
		String driver = "org.gjt.mm.mysql.Driver";
	    String sqlurl = "jdbc:mysql://" + validateParameters(getInitParameter("hostOfDBMS"), "dbhost.example") + ":3306/";
		
		String intervalTerm = "1 MINUTE";  // MUST be other selectable values for SQL, such as 2 DAY
	
		if ( environmentParameter.equals("co") ) {
			legendLabels[0] = "CO (parts per million)";
		     YAxisTitle = "CO (Parts per Million)";
			 Title = "Average CO Concentration Profile";
			 
		}
		else if ( environmentParameter.startsWith("temp") )
		{
		    	legendLabels[0] = "Temperature C";
			    	YAxisTitle = "Temperature C";
			     Title = "Average Temperature Profile";
		}
		else if ( environmentParameter.startsWith("elect") )
		{	legendLabels[0] = "Electricity kWh";
			YAxisTitle = "Electricity kWh";
			Title = "Average Electricity Use Profile";
		}
		else if ( environmentParameter.startsWith("occu") )
		{
				legendLabels[0] = "Occupancy count";
				YAxisTitle = "Occupancy count";
				Title = "Average Occupancy Profile";
		}
		else if ( environmentParameter.startsWith("hum"))
		{	legendLabels[0] = "Relative Humidity (%)";
			YAxisTitle = "Relative Humidity (%)";
			Title = "Average Humidity Concentration Profile";
		}

		else {
			legendLabels[0] = " ";
			YAxisTitle = " ";
		}

		Title =eboxId + ": \'Real-time\' profile for " +environmentParameter;

            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime( new java.util.Date() );
			
		 switch (Integer.parseInt(timeSpan)) {
       case 1 : intervalTerm = " 60 MINUTE"; gc.add(Calendar.MINUTE,-60); break;
       case 6 : intervalTerm = " 6 HOUR"; gc.add(Calendar.MINUTE,-60); break;
       case 12 : intervalTerm = "12 HOUR";break;
       case 24 : intervalTerm = "24 HOUR";break;
			default:
				break;
		 }
			
        Vector sqlData = new Vector();
        Vector xAxisTimes = new Vector();
        Connection con = null;

		try {
				/* 
				 *  load the mysql database driver
				 */
				Class.forName(driver);

				/*
				 * Get the connection to the SQL
				 */
				con = DriverManager.getConnection(sqlurl, userName, password) ;
		       	
		    		String query =   
			    		   "select  datetime,  m_item, value "
		    		+ " from smarthomes.monitored "
		    		+ " where "
		    		+ "  m_id = ?"
			
					+ " AND"
			        + " m_item = ?"
			    		+ " AND "
		    		+ " ((NOW() - INTERVAL " + intervalTerm + ") <= datetime )"
			    		+ " AND "
		    		+ " ((NOW()) >= datetime )"
		    		+ " order by datetime DESC";
				System.out.println(" query :" + query);
				
				/*
				 * Create the statement
				 */
				PreparedStatement st = con.prepareStatement(query);
				st.setString(1, eboxId);
				st.setString(2, environmentParameter);
	
				ResultSet rs = st.executeQuery();
				/*
				 * For each row of data received, put it in the Vector
				 * If there is no data, put zero values in it
				 */
				 if (rs != null) {
				  	while (rs.next())	 {
		 				  	  sqlData.add(rs.getString("value"));
						   // call below selects the whole date -> "datetime"
							   String rs_date = rs.getString("datetime");
							  xAxisTimes.add( 
			         	 			 rs_date.substring(11, 13)
									 +":"
				      	 			 +rs_date.substring(14, 16)
			                		);

				       }
				  }
				  else {
					  sqlData.add("0.0");
				 	  xAxisTimes.add( " " ) ;
					  sqlData.add("0.0");
					xAxisTimes.add( " " ) ;

				  }
			} 
		catch(ClassNotFoundException cnfe) {
			System.err.println("Error loading driver: " + cnfe);
		} 
		catch(SQLException sqle) {
			System.err.println("Error connecting: " + sqle);
			 sqlData.add("0.0");
				xAxisTimes.add( " " ) ;
				 sqlData.add("0.0");
					xAxisTimes.add( " " ) ;
			  	 
		}
		catch  (Exception e)
		{
		 sqlData.add("0.0");
		   xAxisTimes.add( " " ) ;
			 sqlData.add("0.0");
				xAxisTimes.add( " " ) ;
		 
		}
		finally {
			// closing the connection also closes its statement and result set
			try {
				if (con != null) con.close();
			}
			catch (SQLException sqle) {
				;
			}
		}
	
			/*
			 * Allocate space in the arrays to hold the data values
			 */
		
				double[][] data = new double[1][sqlData.size()];
				String[] xAxisLabels = new String[xAxisTimes.size()];

		/*
		 * Convert the data, held as strings, from the Vector, into the data[][]
		 * array - this holds it as a Vector but it need to be in an array for
		 * it to be charted. And place the correct x-axes labels.
		 * The rows arrive newest first, so they are reversed here.
		 */

			for(int i=0;i<sqlData.size();i++)
			{ 
				data[0][i]= Double.parseDouble((String)sqlData.get(sqlData.size()-1-i));
			       	xAxisLabels[i] = (String)xAxisTimes.get(sqlData.size()-1-i);
			}
		/*
			* Create a new ChartProperties object
			* -- This object controls the Title position, margins, background paint and border
			*     colours.
			*
			* See code comments in jCharts source code for details on its attributes.
			*/
		ChartProperties chartProperties = new ChartProperties();
		/*
			* Create a new DataSeries object.
			* -- This object holds the x/y axis labels, the chart data and axis titles.
			*/
		DataSeries dataSeries = new DataSeries(xAxisLabels, XAxisTitle, YAxisTitle,Title );

				/*
			 * For a LineType chart, we need to create a new LineChartProperties object,
			 * set the stroke (width in and length of, respectively, drawing line and spaces),
			 * and drawing shape (since this is a line chart, we must pass one, even though
			 * we don't want point shapes on our line chart).
			 */
			LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);

			try {
					AxisChartDataSet axisChartDataSet = new AxisChartDataSet(
					data, legendLabels, paints,ChartType.LINE, lineChartProperties);

				dataSeries.addIAxisChartDataSet(axisChartDataSet);
			}
			catch( ChartDataException e) {
				;
			}

			AxisProperties axisProperties = null;  // one per request, as requests share the servlet
			try {
				axisProperties = new AxisProperties();
			}
			catch (Throwable th) {
				// NOP
			}
		
			axisProperties.setYAxisRoundValuesToNearest(-1);
			
			/*
			 * Create an AxisChart object that will utilise all of the charting
			 * objects from above, 600 wide and 400 high.
			 */
			AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 600, 400);

			try
			{
				exportChart(axisChart, req, response);
			}
			catch(Throwable t )
			{
				t.printStackTrace();
				try {
					exportMessage(MessageImage.makeMessageImage ("No Data. Check Connection", "Arial", 40), req, response);
				}
				catch(Throwable th) {
					th.printStackTrace();
				}
				}
		}
} // end class
