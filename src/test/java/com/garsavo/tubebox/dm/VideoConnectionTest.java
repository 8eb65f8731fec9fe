package com.garsavo.tubebox.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoConnectionTest {

	@Test
	public void aResumedDownloadContinuesFromItsOffset() throws Exception {
		// The link points at this test's own server, not at the stand-in.
		System.clearProperty("tubebox.server");
		final byte[] media = new byte[50000];
		for (int i = 0; i < media.length; i++)
			media[i] = (byte) (i * 7);
		final String[] range = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			range[0] = ex.getRequestHeaders().getFirst("Range");
			int from = Integer.parseInt(range[0].replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (media.length - 1) + "/" + media.length);
			ex.sendResponseHeaders(206, media.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(media, from, media.length - from);
			out.close();
		});
		server.start();

		Video video = new Video();
		video.setVideoID("vm42");
		video.setType(Constants.VIDEO_TYPE.VIMEO);
		Download data = new Download(video);
		data.setStatus(Download.STATUS_PAUSED);
		data.setOffset(20000);
		DB.getInstance().addDownload(data);
		DB.getInstance().updateVideoLink("vm42", "http://127.0.0.1:" + server.getAddress().getPort() + "/vm42.mp4?t=1");
		FileOutputStream part = new FileOutputStream(new File(Utils.getCachedDir(), "vm42.mp4"));
		part.write(media, 0, 20000);
		part.close();

		final VideoConnection conn = new VideoConnection(data);
		conn.start();
		TestUtil.waitFor(() -> conn.getData().isFinished());
		server.stop(0);

		assertEquals("bytes=20000-", range[0]);
		File done = new File(Utils.getVideoDir(), "vm42.mp4");
		assertArrayEquals(media, Files.readAllBytes(done.toPath()));
		assertEquals(Download.STATUS_FINISHED, DB.getInstance().getDownloads().get(0).getStatus());
	}
}
