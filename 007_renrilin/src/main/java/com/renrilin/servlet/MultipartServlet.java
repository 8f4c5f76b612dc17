package com.renrilin.servlet;

import com.renrilin.servlet.multipart.MultipartRequest;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultipartServlet extends HttpServlet {
	
	/* Implements general multipart request handling for any servlet.
	 * Subclasses can provide their own upload path and max size values as
	 * required (through setUploadPath() and setMaxSize()). Otherwise, the
	 * values come from web.xml or passed in on init.
	*/
	private static final long serialVersionUID = 8669727199461848326L;
	private static Logger log = Logger.getLogger(MultipartServlet.class.getName());

	String uploadPath = "";
	int maxSize = -1;

	/**
	 * Defaults stay in place if init is skipped: "" for the path and -1 for the size.
	 */
	public void init(ServletConfig config) throws ServletException {
		log.fine("MultipartServlet initialized");

		// assuming for now the upload path to be relative to web-inf
		uploadPath = config.getServletContext().getRealPath("") + "/WEB-INF/uploads";
		
		// the init parameter is given in kb
		try { 
			// Kilobytes to bytes: 500 becomes 512,000. If the parameter is missing or not numeric,
			// maxSize stays -1. Values above 2,097,151 overflow int.
			maxSize = 1024 * Integer.parseInt(config.getInitParameter("maxUploadSize"));
		} catch(Throwable e) { 
			log.warning("Unable to assign maxSize, maxSize="+maxSize);
		}
	}

	/**
	 * The method which when called with a HttpServletRequest will notice if it
	 * is multipart, and if so, process it correctly for file uploads.
	 */
	public HttpServletRequest doMultipart(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Only a Content-Type starting with "multipart/form-data" (case-sensitive) is wrapped;
		// anything else returns req unchanged.
		HttpServletRequest result	= req;

		log.entering("MultipartServlet", "doPost");

		String type = req.getHeader("Content-Type");

		if (type != null && type.startsWith("multipart/form-data")) {
			log.finer("multipart");
			result = new MultipartRequest(req, uploadPath, maxSize);
		} else {
			log.finer("not multipart");
		}

		return result;
	}

	/**
	 * Gets the path where uploaded files are saved. If not set, returns "".
	 */
	public String getUploadPath() {
		return uploadPath;
	}

	/**
	 * Sets the path where uploaded files are saved.
	 */
	public void setUploadPath(String dir) {
		uploadPath = dir;
	}

	/**
	 * Gets the maximum size permitted for an upload (its body and each file). If not set, returns
	 * -1 for unlimited size.
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Sets the maximum size in bytes for an upload (its body and each file).
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
