package com.garsavo.tubebox.net;

import static org.junit.Assert.assertTrue;

import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeV3ServiceTest {

	@Test
	public void aSearchReachesTheCallbackWithTheMatchingVideos() {
		TestUtil.sites();
		ServicesTest.Result result = new ServicesTest.Result();
		new YouTubeV3Service().search("timelapse", 25, 1, result);
		result.await();
		boolean tokyo = false;
		for (Video v : result.videos) {
			assertTrue((v.getTitle() + v.getDescription()).toLowerCase().contains("timelapse"));
			tokyo |= v.getVideoID().equals("Xs1aD5fG9hJ") && v.getTitle().equals("Tokyo at night timelapse")
					&& v.getThumbURL().length() > 0 && v.getCreatedAt() != null;
		}
		assertTrue(tokyo);
	}
}
