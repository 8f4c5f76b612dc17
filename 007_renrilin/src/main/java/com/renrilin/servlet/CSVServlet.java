package com.renrilin.servlet;

import com.renrilin.csv.ICSVGenerator;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.session.SessionManager;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for exporting data from a chart to comma delimited format which can be opened in Excel or similar.
 * 
 * 
 */
public class CSVServlet extends HttpServlet {

	private static final long serialVersionUID = 1 ;
	private static final Logger log = Logger.getLogger( CSVServlet.class.getName() );
	
	private static SessionManager sessionManager = SessionManager.getInstance() ;
	
	private static final String SESSION_ID_PARAM = "sessionId" ; 
	private static final String MIME_TYPE_EXCEL = "application/excel" ;

	private static final String REQUEST_GENERATOR_PARAM = "name" ;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		processRequest(request, response) ;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		processRequest(request, response) ;
	}
	
	/**
	 * Every outcome is a plain-text body with no status set; only a non-empty result is sent as a
	 * CSV attachment.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// validate request
		if( !isAuthorized( request ) ) {
			try {
				log.warning( "Unauthorized access of CSV Servlet" );
				response.getOutputStream().print( "Unauthorized Request" );
			}
			catch( Exception e ) {
				log.severe( "Error writing to output stream: "+e);
			}
			return ;
		}

		try {
			// create CSV generator for the MBean
			ICSVGenerator csvGenerator = getCSVGeneratorFromProperty( "c42.csvgenerator." + request.getParameter( REQUEST_GENERATOR_PARAM ) );
			
			// create parameter map
			Map newParamMap = new HashMap();
			String[] parameterKeys = csvGenerator.getParameterKeys();
			// Only the keys the generator declares are copied; absent request parameters map to
			// null.
			for( String param : parameterKeys ) {
				newParamMap.put( param, request.getParameter( param ) );
			}

			// generate csv data
			String data = "" ;
			data = csvGenerator.generate( newParamMap );
		
			
			// create the response
			if( LangUtils.hasValue( data ) ) {
				response.setContentType( MIME_TYPE_EXCEL  );
				response.setHeader( "Content-Disposition", "attachment; filename=chartdata.csv" );
				response.setContentLength( data.length() );
				try {
					// save csv data in outputstream
					ServletOutputStream out = response.getOutputStream() ;
					out.print( data );
				}
				catch( Exception e ) {
					log.severe( "Error writing to output stream: "+e);
				}
			}
			else {
				// send emptyness
				response.getOutputStream().print( "No CSV data exported" );			
			}
						
			
		}
		catch (Exception ex) {
			// error occured
			try {
				log.fine( "Exception occured in CSV export" );
				response.getOutputStream().print( "Exception occured in CSV export" );
			}
			catch (IOException e) {
				log.severe( "Error writing to output stream: "+e);
			}
		}
	}
	
	/**
	 * Creates a fresh instance per call, so the class needs an accessible no-argument constructor.
	 * Any failure to load it, including Errors, is rethrown as DebugRuntimeException.
	 */
	public ICSVGenerator getCSVGeneratorFromProperty( String propertyName ) {
		String classname = null;
	
		// If we are using a class property then pull it out
		if (propertyName != null) {
			classname = System.getProperty( propertyName );
		}
	
		// Now throw an exception if there is still no class name
		if (classname == null) {
			throw new RuntimeException( "Missing property! - propertyName=" + propertyName );
		}
	
		ICSVGenerator csvGenerator = null;
	
		try {
			csvGenerator = (ICSVGenerator) Class.forName( classname ).newInstance();
	
		}
		catch (Throwable t) {
			DebugRuntimeException ee = new DebugRuntimeException( "Error instantiating ICSVGenerator", t );
			ee.addObjects( new Object[] { "classname=" + classname } );
			throw ee;
		}
	
		return csvGenerator;
	}
	
	/**
	 * The session id is read only from the "sessionId" request parameter.
	 */
	private boolean isAuthorized( HttpServletRequest request ) {
		// check Session to make sure they are authorized on this system
		String sessionId = request.getParameter( SESSION_ID_PARAM ) ;
		if( sessionId == null ) {
			return false ;
		}
		return sessionManager.isValid( sessionId ) ;
	}
}
