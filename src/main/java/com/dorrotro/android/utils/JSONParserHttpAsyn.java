/*
 * Fetches a file's record from the chat server and downloads the file's bytes into external
 * storage. Each HTTP request runs on a new thread while the caller blocks until it finishes.
 * fdownload builds its URL from SERVER, a mutable static that tests point at a local server, while
 * savetofile takes the full URL from the record. Both go through open and inBackground, so
 * exceptions from the worker reach the caller.
 */
package com.dorrotro.android.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Talks to the chat server's file service. Each call does its HTTP work on a thread of its own,
 * since Android refuses network calls on the main thread, and waits for the result.
 */
public class JSONParserHttpAsyn {
	/** The chat server's address; by default the stand-in in stubs/ on this machine. */
	public static String SERVER = "http://localhost:8765/";

	/** The server's reply for that file: resp_code, resp_msg and data. */
	public JSONObject fdownload(String fileid) throws Exception {
		return new JSONObject(inBackground(() -> {
			HttpURLConnection con = open(SERVER + "fdownload?id=" + URLEncoder.encode(fileid, "UTF-8"));
			try (InputStream in = con.getInputStream()) {
				// The whole body is read into memory and parsed as JSON by the caller. An error
				// status makes getInputStream throw, and task.get passes that on wrapped in an
				// ExecutionException.
				return new String(in.readAllBytes(), "UTF-8");
			}
		}));
	}

	/** Saves urlfile as ChatQu/namafile in external storage; false when the server has no such file. */
	public boolean savetofile(String urlfile, String namafile) throws Exception {
		return inBackground(() -> {
			HttpURLConnection con = open(urlfile);
			// Any status other than 200, such as a 404 for an unknown name, returns false before
			// any folder or file is created.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File folder = new File(Environment.getExternalStorageDirectory(), "ChatQu");
			// The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
			// below throws instead.
			folder.mkdirs();
			// FileOutputStream truncates an existing file of the same name, so a repeated download
			// overwrites it.
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(new File(folder, namafile))) {
				in.transferTo(out);
			}
			return true;
		});
	}

	private static HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static <T> T inBackground(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<T>(work);
		new Thread(task).start();
		// get blocks the calling thread until the worker ends, and an exception thrown by work
		// arrives wrapped in an ExecutionException.
		return task.get();
	}
}
