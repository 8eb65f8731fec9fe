/*
 * Searches through YouTubeV3Service against the sites that TestUtil.sites() sets up, and checks
 * that the callback receives exactly the 25 videos asked for. Each video must match by its title
 * and ID prefix and must carry a thumbnail URL and a creation date.
 */
package com.garsavo.tubebox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeV3ServiceTest {

	@Test
	public void aSearchReachesTheCallbackWithAsManyMatchingVideosAsAskedFor() {
		TestUtil.sites();
		ServicesTest.Result result = new ServicesTest.Result();
		new YouTubeV3Service().search("vlog", 25, 1, result);
		result.await();
		assertEquals(25, result.videos.size());
		for (Video v : result.videos) {
			assertTrue(v.getTitle().startsWith("Day vlog, episode ") && v.getVideoID().startsWith("DvEp"));
			assertTrue(v.getThumbURL().length() > 0 && v.getCreatedAt() != null);
		}
	}
}
