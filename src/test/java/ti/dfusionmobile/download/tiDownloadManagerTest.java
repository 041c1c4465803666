/*
 * Tests the download manager against a local HttpServer that is started before each test and
 * stopped after it. Four contexts reply with an echo of the request, the raw query, a slow chunked
 * body or a 404. Starting the app hands the manager to the engine shadow. Results are read back
 * from the bytes and the started, finished and failed events the shadow recorded for each task id.
 */
package ti.dfusionmobile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrizo.chronobombdu.AppHarness;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class tiDownloadManagerTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		ShadowEngine.reset();
		// Port 0 lets the system pick a free port, and url reads it back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers the method, the X-Test header and the request body.
		server.createContext("/echo", exchange -> {
			String header = exchange.getRequestHeaders().getFirst("X-Test");
			// A POST with header yes and body hello gives "POST:yes:hello", 14 bytes. A missing
			// header prints as "null".
			byte[] body = (exchange.getRequestMethod() + ":" + header + ":"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/query", exchange -> {
			// The raw query keeps percent escapes exactly as sent.
			byte[] body = exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// Twenty chunks of ten bytes, one every 100 ms.
		server.createContext("/slow", exchange -> {
			// A length of 0 makes the response chunked with no declared size.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 20; i++) {
					out.write("0123456789".getBytes(StandardCharsets.UTF_8));
					out.flush();
					// 20 × 100 ms = 2 s for 200 bytes in all, which leaves time to stop the task
					// partway.
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared when it threw.
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/missing", exchange -> {
			// -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static tiDownloadManager startApp() throws Exception {
		AppHarness.start();
		return (tiDownloadManager) ShadowEngine.downloadManager;
	}

	@Test
	public void postAndGetDownloadsStreamTheBodyToTheEngine() throws Exception {
		tiDownloadManager downloads = startApp();

		// Task 7 is a POST, and each header is given as a "Name: value" line.
		downloads.startDownloadTask(7, url("/echo"), true, new String[] { "X-Test: yes" }, "hello".getBytes(StandardCharsets.UTF_8), "");
		assertTrue(downloads.waitForEndOfDownloadTask(7));
		downloads.startDownloadTask(9, url("/echo"), false, new String[] { "X-Test: get" }, null, "");
		assertTrue(downloads.waitForEndOfDownloadTask(9));

		assertEquals("POST:yes:hello", new String(ShadowEngine.downloaded(7), StandardCharsets.UTF_8));
		assertEquals("GET:get:", new String(ShadowEngine.downloaded(9), StandardCharsets.UTF_8));
		// Events carry the task id and a byte count. The start already reports 14, the
		// Content-Length the server declared, and the GET echo "GET:get:" is 8.
		assertArrayEquals(new double[] { 7, 14 }, ShadowEngine.events("download.started").get(0), 0.0);
		assertArrayEquals(new double[] { 7, 14 }, ShadowEngine.events("download.finished").get(0), 0.0);
		assertArrayEquals(new double[] { 9, 8 }, ShadowEngine.events("download.finished").get(1), 0.0);
		assertTrue(ShadowEngine.events("download.failed").isEmpty());
	}

	@Test
	public void aFailedDownloadIsToldToTheEngineAndTheSynchronousOneGivesNull() throws Exception {
		tiDownloadManager downloads = startApp();

		downloads.startDownloadTask(8, url("/missing"), true, new String[0], new byte[0], "");
		assertTrue(downloads.waitForEndOfDownloadTask(8));
		// The failure carries id 8 and a count of 0, and no finished event follows.
		assertArrayEquals(new double[] { 8, 0 }, ShadowEngine.events("download.failed").get(0), 0.0);
		assertTrue(ShadowEngine.events("download.finished").isEmpty());

		// The synchronous call gives null on a 404. With no headers, the echo shows "null" for
		// X-Test.
		assertNull(tiDownloadManager.downloadSynchronously(url("/missing"), false, null, null, ""));
		assertEquals("GET:null:", new String(tiDownloadManager.downloadSynchronously(url("/echo"), false, null, null, ""), StandardCharsets.UTF_8));
		assertEquals("a=1&b=%20c", new String(tiDownloadManager.downloadSynchronously(url("/query?a=1&b=%20c"), false, null, null, ""), StandardCharsets.UTF_8));
	}

	@Test
	public void stoppingTheTasksEndsARunningDownloadAsFailed() throws Exception {
		tiDownloadManager downloads = startApp();

		downloads.startDownloadTask(5, url("/slow"), false, null, null, "");
		// Waits up to 100 × 20 ms = 2 s for the first bytes, so the stop hits a running transfer.
		for (int i = 0; i < 100 && ShadowEngine.downloaded(5) == null; i++) {
			Thread.sleep(20);
		}
		downloads.stopAllTasks();
		assertTrue(downloads.waitForEndOfDownloadTask(5));

		assertEquals(1, ShadowEngine.events("download.failed").size());
		assertTrue(ShadowEngine.events("download.finished").isEmpty());
		// Fewer than the 200 bytes the server would send, showing the transfer was cut.
		assertTrue(ShadowEngine.downloaded(5).length < 200);
	}
}
