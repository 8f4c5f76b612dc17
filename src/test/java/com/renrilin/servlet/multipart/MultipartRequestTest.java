package com.renrilin.servlet.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String part(String disposition, String data) {
		return "--b\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + data + "\r\n";
	}

	/** A request whose body is read from the stream. */
	private static HttpServletRequest request(final ByteArrayInputStream body) {
		final ServletInputStream in = new ServletInputStream() {
			@Override
			public int read() {
				return body.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return body.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return body.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(MultipartRequestTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContentType":
						return "multipart/form-data; boundary=b";
					case "getInputStream":
						return in;
					default:
						return null;
					}
				});
	}

	@Test
	public void fieldsBecomeParametersAndFilesAreSaved() throws IOException {
		String body = part("name=\"note\"", "hello") + part("name=\"upload\"; filename=\"C:\\docs\\a.txt\"", "file data")
				+ "--b--\r\n";
		MultipartRequest req = new MultipartRequest(request(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))),
				tmp.getRoot().getPath(), 1000);
		assertEquals("hello", req.getParameter("note"));
		assertEquals("a.txt", req.getParameter("upload"));
		File saved = req.getFile("upload");
		assertEquals(new File(tmp.getRoot(), "a.txt"), saved);
		assertEquals("file data", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void bodyLargerThanTheLimitIsRefusedBeforeItIsReadWhole() {
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 100000; i++) {
			big.append('x');
		}
		ByteArrayInputStream in = new ByteArrayInputStream((part("name=\"upload\"; filename=\"big.bin\"", big.toString())
				+ "--b--\r\n").getBytes(StandardCharsets.UTF_8));
		try {
			new MultipartRequest(request(in), tmp.getRoot().getPath(), 1000);
			fail("a body over the limit was taken");
		} catch (IOException e) {
			assertTrue(in.available() > 0);
		}
	}
}
