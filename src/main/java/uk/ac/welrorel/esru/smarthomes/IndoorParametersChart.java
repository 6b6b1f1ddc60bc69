package uk.ac.welrorel.esru.smarthomes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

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
import org.jCharts.properties.BarChartProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LineChartProperties;
import org.jCharts.types.ChartType;

public class IndoorParametersChart extends HttpServlet {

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
			;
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
	} // end exportChart

	// ###########################################################
	// validateParameters
	// 
	// overloaded for String, int and double
	// returns the default when the request value is missing or empty
	// ###########################################################	
	private String validateParameters(String reqString,String replaceString)
	{
		if ( (reqString == null) || (reqString.length() == 0) )
			return replaceString;
		else
			return reqString;
	}
		
	private int validateParameters(String reqString, int replaceInt)
	{
		if ( (reqString == null) || (reqString.length() == 0) )
			return replaceInt;
		else
			return Integer.parseInt( reqString );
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
	// Queries the monitored values and writes the chart as a JPEG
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

		String environmentParameter = validateParameters(req.getParameter("environmentParameter"),"temp1");
		String frequency = validateParameters(req.getParameter("frequency"), "Hourly");
		String[] month = {"Jan", "Feb", "Mar", "Apr","May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	    	
		String fromHour = validateParameters(req.getParameter("fromHour"),"00");
		String fromMinute = validateParameters(req.getParameter("fromMinute"),"01");
		String toHour = validateParameters(req.getParameter("toHour"),"23");
		String toMinute = validateParameters(req.getParameter("toMinute"),"59");

		String fromDay = validateParameters(req.getParameter("fromDay"),"01");
		String toDay = validateParameters(req.getParameter("toDay"),"31");

		String fromMonth = validateParameters(req.getParameter("fromMonth"),"01");
		String toMonth = validateParameters(req.getParameter("toMonth"),"12");

		String fromYear = validateParameters(req.getParameter("fromYear"),"1980");
		String toYear = validateParameters(req.getParameter("toYear"),"2030");

		String eboxId = validateParameters(req.getParameter("eboxId"), "smarthome");
		String userName = validateParameters(req.getParameter("userName"),"manager");
		String password = validateParameters(req.getParameter("password"),"DB_PASSWORD");
			String hostOfDBMS = validateParameters(req.getParameter("hostOfDBMS"),"dbhost.example");

		   /*
			* The next statements set the x, y axis labels and graph title
			* options onto an existing Chart Type
			*/

		String XAxisTitle = "Time";
		String YAxisTitle = "CO (Parts per Million)";  // determined on the basis of selected environment parameter
		String Title =  "Concentration Profile";
		String[] legendLabels = {"CO (Parts per Million)"};
		Paint[]	paints = {new Color(255, 0, 0)};
		Stroke[] strokes = { new BasicStroke(4.0f)};

				String driver = "org.gjt.mm.mysql.Driver";
		    	String sqlurl = "jdbc:mysql://" +hostOfDBMS + ":3306/";
				
			String groupTerm = " Group by year(datetime) DESC, month(datetime) DESC limit ";
		    int numberOfItems =  12* Integer.parseInt(toYear)+( Integer.parseInt(toMonth)) - (12*Integer.parseInt(fromYear) + Integer.parseInt(fromMonth));

			// keying environment parameter gives the y axis (and chart title) 
		
			if ( environmentParameter.equals("co") ) {
				legendLabels[0] = "CO (parts per million)";
			     YAxisTitle = "CO (Parts per Million)";
				 Title = "Average CO Concentration Profile";
				 
			}
			else if ( environmentParameter.startsWith("tmp") )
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
			else if ( environmentParameter.startsWith("occ") )
			{
					legendLabels[0] = "Occupancy count";
					YAxisTitle = "Occupancy count";
					Title = "Average Occupancy Profile";
			}
			else if ( environmentParameter.startsWith("hmd"))
			{	legendLabels[0] = "Relative Humidity (%)";
				YAxisTitle = "Relative Humidity (%)";
				Title = "Average Humidity Concentration Profile";
			}
			else if (environmentParameter.startsWith("anlg")){
				legendLabels [0]="Analog output";
				YAxisTitle = "Analog output";
				Title = "Average Analnog output profile";
			} 
			else if (environmentParameter.startsWith("cnt")){
				legendLabels [0]="Counter output";
				YAxisTitle="Counter output";
				Title= "Average Counter output profile";
			}
			else{
				legendLabels[0] = environmentParameter;
				YAxisTitle = environmentParameter;
				Title = eboxId + ":"+ frequency+ " profile for " +environmentParameter;
	
			}
			
			Title = eboxId + ":"+ frequency+ " profile for " +environmentParameter;
			
        if (frequency.equals("Monthly")) 
             groupTerm = "Group by year(datetime), month(datetime)";
        else if (frequency.equals("Daily"))
            groupTerm = "Group by year(datetime), month(datetime), dayofmonth(datetime)";
        else if (frequency.equals("Hourly"))
			groupTerm = "Group by year(datetime), month(datetime), dayofmonth(datetime), hour(datetime)";
		else if (frequency.equals("Half Hourly"))
			groupTerm = "Group by year(datetime), month(datetime), dayofmonth(datetime), hour(datetime), half_hour";
		else if (frequency.equals("Minute"))
			groupTerm = "Group by year(datetime), month(datetime), dayofmonth(datetime), hour(datetime), minute(datetime)";
		else // by default Montly
            groupTerm = "Group by year(datetime), month(datetime)";
			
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
	
				/*
				 * Create the dates required to form the query - the date will have been passed into this routine, through the
				 * query string
				 */
				String fromdate = (new StringBuffer(fromYear)).append("-").append(fromMonth).append("-").append(fromDay).append(" ").append(fromHour).append(":").append(fromMinute).append(":00").toString();
				String todate = (new StringBuffer(toYear)).append("-").append(toMonth).append("-").append(toDay).append(" ").append(toHour).append(":").append(toMinute).append(":00").toString();

		    		String query =   
			    		"select if(minute(datetime)>30,1,2) as half_hour, m_id, datetime, year(datetime), month(datetime), dayofmonth(datetime),  hour(datetime), minute(datetime), monthname(datetime),   m_item, value, AVG(value) "
		    		+ " from smarthomes.monitored "
		    		+ " where "
		    		+ " m_id = ?"
						+ " AND "
			        + " m_item = ?"
			    		+ " AND "
		    		+ " (? <= datetime)"
			    		+ " AND "
		    		+ " (? >= datetime )"
		    		+ groupTerm;
				/*
				 * Create the statement
				 */
				PreparedStatement st = con.prepareStatement(query);
				st.setString(1, eboxId);
				st.setString(2, environmentParameter);
				st.setString(3, fromdate);
				st.setString(4, todate);
				/*
				 * Perform the query
				 */
				ResultSet rs = st.executeQuery();
				/*
				 * For each row of data received, put it in the Vector
				 * If there is no data, put a single zero value in it
				 */
				 if (rs != null) {
				  	while (rs.next())	 {
		 				   	  sqlData.add(rs.getString("AVG(value)"));
		
				         	 if (frequency.equals("Hourly") || frequency.equals("Minute") || frequency.equals("Half Hourly")) {
							      String rs_date = rs.getString("datetime");
							      int time_index_position = 11;
							      
							      xAxisTimes.add( 
			         	 			 rs_date.substring(time_index_position+0, time_index_position+2)
									 +":"
									 +rs_date.substring(time_index_position+3, time_index_position+5)
									 +" "
									 +rs_date.substring(8, 10)
									 +"/"
				      	 			 +rs_date.substring(5, 7)
			                      	);
								System.out.println("rs :" + rs_date);
							}
						 	else {
								 String rs_date = rs.getString("datetime");
								  xAxisTimes.add( 
			         	 			 rs_date.substring(8, 10)
				      	 			 +"/"
				      	 			 +rs_date.substring(5, 7)
			                		);
								System.out.println("rs :" + rs_date);
							}

				       }
				  }
				  if (sqlData.isEmpty()) {
					  sqlData.add("0.0");
				 	xAxisTimes.add( " " ) ;
					 
				  }
			} catch(ClassNotFoundException cnfe) {
				System.err.println("Error loading driver: " + cnfe);
			} catch(SQLException sqle) {
				System.err.println("Error connecting: " + sqle);
				 sqlData.add("0.0");
					xAxisTimes.add( " " ) ;
					 sqlData.add("0.0");
					xAxisTimes.add( " " ) ;
					 	 
			}
			catch  (Exception generic)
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
		 */
		for(int i=0;i<sqlData.size();i++)
			{ 
				data[0][i]= Double.parseDouble((String)sqlData.get(i));
			       	xAxisLabels[i] = (String)xAxisTimes.get(i);
			}
			
		/*
		 * No point shapes on the line plot
		 */
		Shape[] shapes = { null  };
		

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
			 * For a Bar type chart, we need to create a new BarChartProperties object,
			 * set the properties and add it to the IAxisPlotDataSet object
			 * and add that to the DataSeries object we just created above
			 *
			 */
			BarChartProperties barChartProperties = new BarChartProperties();
	
				/*
			 * For a LineType chart, we need to create a new LineChartProperties object,
			 * set the stroke (width in and length of, respectively, drawing line and spaces),
			 * and drawing shape (since this is a line chart).
			 */
			LineChartProperties lineChartProperties = new LineChartProperties(strokes, shapes);

			try {
				AxisChartDataSet axisChartDataSet;
				if (frequency.equals("Hourly") || frequency.equals("Minute") || frequency.equals("Half Hourly")) 
					axisChartDataSet = new AxisChartDataSet(data, legendLabels, paints, ChartType.LINE, lineChartProperties);
				
				else 
					axisChartDataSet =new AxisChartDataSet(data, legendLabels, paints,ChartType.BAR , barChartProperties);
				
			
				dataSeries.addIAxisChartDataSet(axisChartDataSet); 
											
			}
			catch( ChartDataException e) {
				;
			}

			/*
			 * Create an AxisProperties object
			 * This object sets all of the Axis options:
			 *		- Where to place the axes
			 *  	- the axes titles and axes backgrounds
			 *  	- number formatting and attributes of the # scale values
			 *  	- the number of ticks, gridlines and attributes thereof
			 */
			
			AxisProperties axisProperties = null;  // one per request, as requests share the servlet
			try {
				axisProperties = new AxisProperties();
			}
			catch (Throwable th) {
				;
			}
		
			axisProperties.setYAxisRoundValuesToNearest(-1);
			
			/*
			 * Create an AxisChart object that will utilise all of the charting
			 * objects from above, 500 wide and 300 high.
			 */
			AxisChart axisChart = new AxisChart(dataSeries, chartProperties, axisProperties, null, 500, 300);

			try
			{
				exportChart(axisChart, req, response);
			}
			catch(Throwable t )
			{
				t.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
}
} // end class
