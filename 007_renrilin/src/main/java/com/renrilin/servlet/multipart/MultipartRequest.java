/*
 * Reads a multipart/form-data body into memory at construction and splits it at the boundary
 * delimiter. Form fields become lists of strings, and file parts are written to the upload
 * directory. The constructor runs boundary, readAll and parse in that order, and parse hands each
 * part's header text and byte range to addPart, which fills the parameters and files maps. The
 * parameter getters look in those maps first and fall back to the wrapped request, so a multipart
 * field hides a request parameter of the same name.
 */
package com.renrilin.servlet.multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A multipart/form-data request, read at construction: its form fields become the request's
 * parameters and its uploaded files are saved in the upload directory (under their base name).
 * A body or a file larger than maxSize bytes (unless maxSize is -1) fails the request; the body is
 * read only until it passes maxSize.
 */
public class MultipartRequest extends HttpServletRequestWrapper {
	/**
	 * Field name to its values; LinkedHashMap keeps body order, so getParameterNames lists
	 * multipart fields in the order they appeared.
	 */
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	/**
	 * A second file part with the same field name replaces the entry here, while both base names
	 * stay in parameters.
	 */
	private final Map<String, File> files = new HashMap<String, File>();

	public MultipartRequest(HttpServletRequest request, String uploadPath, int maxSize) throws IOException {
		super(request);
		String boundary = boundary(request.getContentType());
		byte[] body = readAll(request.getInputStream(), maxSize);
		// The delimiter is the boundary with two leading dashes, encoded in ISO-8859-1 so each
		// character maps to exactly one byte for the byte search.
		parse(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), new File(uploadPath), maxSize);
	}

	@Override
	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		return values != null ? values.get(0) : super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		return values != null ? values.toArray(new String[values.size()]) : super.getParameterValues(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		List<String> names = new ArrayList<String>(parameters.keySet());
		// Multipart names come first, then names only the wrapped request has; the contains check
		// keeps any name from appearing twice.
		for (Enumeration<String> e = super.getParameterNames(); e.hasMoreElements();) {
			String n = e.nextElement();
			if (!names.contains(n)) {
				names.add(n);
			}
		}
		return Collections.enumeration(names);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Starts from the wrapped request's map, then multipart values overwrite same-named
		// entries.
		Map<String, String[]> map = new LinkedHashMap<String, String[]>(super.getParameterMap());
		for (String name : parameters.keySet()) {
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	/**
	 * @return the saved file uploaded in the named field, or null
	 */
	public File getFile(String name) {
		return files.get(name);
	}

	private static String boundary(String contentType) throws IOException {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.startsWith("boundary=")) {
					String b = part.substring("boundary=".length());
					// Surrounding quotes are stripped, e.g. boundary="abc" gives abc; a lone quote
					// of length 1 is kept as it is.
					return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
				}
			}
		}
		throw new IOException("No multipart boundary in content type " + contentType);
	}

	private static byte[] readAll(InputStream in, int maxSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
			// The size is checked after each chunk, so reading stops once the total passes
			// maxSize, at most one 8192-byte buffer beyond it.
			if (maxSize != -1 && out.size() > maxSize) {
				throw new IOException("Multipart body is larger than " + maxSize + " bytes");
			}
		}
		return out.toByteArray();
	}

	private void parse(byte[] body, byte[] delimiter, File uploadDir, int maxSize) throws IOException {
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int partStart = at + delimiter.length;
			// Two dashes right after a delimiter mark the closing one, e.g. --abc--.
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break; // closing delimiter
			}
			// Skips the rest of the delimiter line and its LF, so partStart lands on the first
			// header line.
			partStart = skipLine(body, partStart);
			int next = indexOf(body, delimiter, partStart);
			// No further delimiter means the body ended without a closing delimiter, because
			// skipLine returns past the end when no LF is left.
			if (next < 0) {
				throw new IOException("Multipart body is not terminated");
			}
			// With the next delimiter at index 100, the data ends at 98, before the CRLF that
			// precedes the delimiter.
			int partEnd = next - 2; // CRLF before the delimiter
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			// A blank line found after partEnd belongs to a later part, so this part has no header
			// block.
			if (headerEnd < 0 || headerEnd > partEnd) {
				throw new IOException("Multipart part without headers");
			}
			String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			// Math.max gives an empty range when the delimiter follows the blank line with no
			// CRLF, where partEnd would fall before dataStart.
			addPart(headers, body, dataStart, Math.max(dataStart, partEnd), uploadDir, maxSize);
			at = next;
		}
	}

	private void addPart(String headers, byte[] body, int from, int to, File uploadDir, int maxSize) throws IOException {
		String name = null;
		String filename = null;
		for (String line : headers.split("\r\n")) {
			// The header name is matched case-insensitively; a later Content-Disposition line
			// replaces earlier values.
			if (line.toLowerCase().startsWith("content-disposition:")) {
				name = attribute(line, "name");
				filename = attribute(line, "filename");
			}
		}
		if (name == null) {
			return;
		}
		if (filename == null) {
			parameters.computeIfAbsent(name, k -> new ArrayList<String>()).add(new String(body, from, to - from, StandardCharsets.UTF_8));
			return;
		}
		// Only file parts are checked against maxSize here; field values are bounded only by the
		// whole-body limit in readAll.
		if (maxSize != -1 && to - from > maxSize) {
			throw new IOException("Uploaded file " + filename + " is larger than " + maxSize + " bytes");
		}
		// Backslashes become slashes before the last path segment is taken, so C:\dir\a.txt gives
		// a.txt on any platform.
		String baseName = new File(filename.replace('\\', '/')).getName();
		if (baseName.isEmpty()) {
			return; // no file chosen
		}
		// The directory is created only when a file is actually saved.
		if (!uploadDir.isDirectory() && !uploadDir.mkdirs()) {
			throw new IOException("Unable to create upload directory " + uploadDir);
		}
		// FileOutputStream replaces an existing file with the same base name.
		File file = new File(uploadDir, baseName);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body, from, to - from);
		}
		files.put(name, file);
		// The base name is also recorded as the field's parameter value.
		parameters.computeIfAbsent(name, k -> new ArrayList<String>()).add(baseName);
	}

	private static String attribute(String header, String attr) {
		for (String part : header.split(";")) {
			part = part.trim();
			// The match is a prefix of each trimmed part, so asking for name does not match
			// filename=..., which starts differently.
			if (part.startsWith(attr + "=")) {
				String v = part.substring(attr.length() + 1);
				return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int skipLine(byte[] b, int from) {
		while (from < b.length && b[from] != '\n') {
			from++;
		}
		return from + 1;
	}

	private static int indexOf(byte[] b, byte[] pattern, int from) {
		// A plain scan that returns -1 when the pattern is longer than what remains after from.
		outer: for (int i = from; i <= b.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (b[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
