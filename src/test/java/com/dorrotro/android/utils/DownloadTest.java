/*
 * Drives FileSpannable's download path end to end. A reference such as "f:55" that isn't stored
 * yet renders as a placeholder. Tapping it fetches the record and bytes from a FileShareServer on
 * a free local port, saves them under ChatQu, and the reference then renders as the file's own
 * icon. The failure test swaps in a hand-built server whose reply is changed step by step to reach
 * each error toast in turn. setUp rewrites SERVER before every test.
 */
package com.dorrotro.android.utils;

import static com.dorrotro.android.utils.FileSpannableTest.assertIconOpens;
import static com.dorrotro.android.utils.FileSpannableTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;

import com.dorrotro.android.data.DatabaseManager;
import com.sun.net.httpserver.HttpServer;
import com.telkom.tchat.R;

import chatserver.FileShareServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private File chatQu;
	private HttpServer server;
	private String reply;

	@Before
	public void setUp() throws Exception {
		DatabaseManager.initializeInstance(RuntimeEnvironment.getApplication());
		chatQu = new File(Environment.getExternalStorageDirectory(), "ChatQu");
		File served = Files.createTempDirectory("served").toFile();
		// The served folder holds only 55.pdf, so FileShareServer answers id 55, and f:99 gets its
		// not-found reply.
		Files.write(new File(served, "55.pdf").toPath(), "%PDF-1.4".getBytes());
		// Port 0 takes a free port, which is read back to build SERVER.
		server = FileShareServer.start(served, 0);
		JSONParserHttpAsyn.SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Renders text, which shows the placeholder, taps it and returns the latest toast. */
	private static String tap(String text) {
		// render asserts that doFileSpannable returns false for a reference not yet stored, while
		// the next lines still expect its icon_smile placeholder and a link.
		Spannable shown = render(text, false);
		ImageSpan placeholder = shown.getSpans(0, shown.length(), ImageSpan.class)[0];
		assertEquals(R.drawable.icon_smile, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
		// The toast read right after onClick is expected to be the download's outcome.
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tapDownloadsStoresAndOpensFile() throws Exception {
		assertEquals("File downloaded !", tap("f:55 report"));
		File saved = new File(chatQu, "55.pdf");
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(saved.toPath())));
		// After the tap the reference renders with the changed flag set, shows the PDF icon and
		// opens the copy saved under ChatQu.
		assertIconOpens(render("f:55 report", true), R.drawable.icon_pdf, saved, "application/pdf");
	}

	@Test
	public void failedDownloadsToast() throws Exception {
		assertEquals("Failed download because of file not found !!", tap("f:99"));

		// Answers every path with the current value of reply, so each step below only changes
		// reply.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", ex -> {
			ex.sendResponseHeaders(200, reply.length());
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.getBytes());
			}
		});
		bad.start();
		// The first server's real URL for 55.pdf, kept so the crafted record can point at bytes
		// that exist.
		String served = JSONParserHttpAsyn.SERVER + "files/55.pdf";
		JSONParserHttpAsyn.SERVER = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
		// A success code with an empty data object is expected to give the incomplete-data toast.
		reply = "{\"resp_code\":\"0\",\"resp_msg\":\"Success\",\"data\":{}}";
		assertEquals("Fail while saving file, object data not complete !", tap("f:9"));
		// This record is complete, but its namafile is "../x". The test expects the not-found
		// toast, and the check below expects nothing written one level above ChatQu.
		reply = "{\"resp_code\":\"0\",\"resp_msg\":\"Success\",\"data\":{\"id\":\"9\",\"namafile_ori\":\"x\",\"namafile\":\"../x\",\"typefile\":\"pdf\",\"urlfile\":\""
				+ served + "\"}}";
		assertEquals("File not found or removed  !", tap("f:9"));
		assertFalse(new File(chatQu.getParentFile(), "x").exists());

		bad.stop(0);
		// With the server stopped the connection fails, and since the exception's text follows the
		// prefix, only the prefix is compared.
		assertTrue(tap("f:9").startsWith("Failed : "));
	}
}
