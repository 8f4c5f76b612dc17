package com.renrilin.csv;

import java.util.Map;

/**
 * Produces comma separated data from request parameters (see CSVServlet).
 */
public interface ICSVGenerator {

	/**
	 * @return the names of the request parameters generate needs
	 */
	public String[] getParameterKeys();

	/**
	 * @param params the values of the parameter keys (null when absent)
	 * @return the CSV text; empty when there is nothing to export
	 */
	@SuppressWarnings("rawtypes")
	public String generate(Map params) throws Exception;
}
