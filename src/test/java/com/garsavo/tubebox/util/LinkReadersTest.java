/*
 * Feeds Utils' three link readers small pages shaped like each site's player page and checks the
 * stream URL they return. Each test first sets that site's quality in the app-wide Config, because
 * the readers take only the page and read the quality from there. Each test ends with a page that
 * lacks the player data, which must give null.
 */
package com.garsavo.tubebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The link readers pick the stream of the quality setting out of a page in their site's form.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkReadersTest {

	@Test
	public void youTubeReadsTheItagOfTheQualitySetting() {
		String page = "<script>var ytplayer = {\"args\": {\"url_encoded_fmt_stream_map\": \""
				+ "itag=22\\u0026quality=hd720\\u0026url=http%3A%2F%2Fv.example%2Fplay%3Fid%3Da%26itag%3D22,"
				+ "itag=18\\u0026quality=medium\\u0026url=http%3A%2F%2Fv.example%2Fplay%3Fid%3Da%26itag%3D18\"}};</script>";
		App.getInstance().getConfig().setVideoQuality(18);
		// Quality 18 selects the second entry despite its position, and its url comes back
		// percent-decoded.
		assertEquals("http://v.example/play?id=a&itag=18", Utils.getYouTubeLink(page));
		assertNull(Utils.getYouTubeLink("<html>This video is unavailable.</html>"));
	}

	@Test
	public void vimeoBuildsThePlayRedirectOfTheQualitySetting() {
		String page = "<script>var config = {\"request\":{\"signature\":\"s1g\",\"timestamp\":1400000000},"
				+ "\"video\":{\"id\":1001,\"files\":{\"h264\":[\"hd\",\"sd\",\"mobile\"]}}};</script>";
		// Setting 2 gives mobile, the third name in files.h264; the clip id, signature and
		// timestamp in the expected URL come from the config object.
		App.getInstance().getConfig().setVMVideoQuality(2);
		assertEquals("http://player.vimeo.com/play_redirect?clip_id=1001&sig=s1g&time=1400000000&quality=mobile"
				+ "&codecs=H264,VP8,VP6&type=moogaloop_local&embed_location=", Utils.getVimeoLink(page));
		assertNull(Utils.getVimeoLink("<html>Page not found</html>"));
	}

	@Test
	public void dailymotionReadsTheStreamOfTheQualitySettingElseTheBestOne() {
		Config config = App.getInstance().getConfig();
		String page = "var flashvars = {\"stream_h264_hq_url\":\"http:\\/\\/dm.example\\/cdn\\/x1_hq.mp4?auth=a\","
				+ "\"stream_h264_ld_url\":\"http:\\/\\/dm.example\\/cdn\\/x1_ld.mp4?auth=a\"};";
		// The page has only hq and ld: setting 3 yields ld and setting 0 yields hq, each with its
		// escaped slashes made plain.
		config.setDMVideoQuality(3);
		assertEquals("http://dm.example/cdn/x1_ld.mp4?auth=a", Utils.getDailymotionLink(page));
		config.setDMVideoQuality(0);
		assertEquals("http://dm.example/cdn/x1_hq.mp4?auth=a", Utils.getDailymotionLink(page));
		assertNull(Utils.getDailymotionLink("<html>Video not found</html>"));
	}
}
