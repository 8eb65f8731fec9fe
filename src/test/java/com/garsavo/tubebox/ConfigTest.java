package com.garsavo.tubebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void settingsAndTokensOutliveTheConfigThatSavedThem() {
		Config config = new Config(RuntimeEnvironment.getApplication());
		assertEquals("www", config.getRegionID());
		assertEquals(Constants.LOOP_MODE.LOOP_NONE, config.getLoopMode());
		config.setRegionID("jp");
		config.setLoopMode(Constants.LOOP_MODE.LOOP_ALL);
		config.setVideoOrderType(Constants.ORDER_TYPE.DURATION);
		config.setDMVideoQualityName("LD (240p)");
		config.setYouTubeAccessToken("tok");
		config.setYouTubeExpiredTime(1700000000L);
		config.increaseDownloadCount();

		Config again = new Config(RuntimeEnvironment.getApplication());
		assertEquals("jp", again.getRegionID());
		assertEquals(Constants.LOOP_MODE.LOOP_ALL, again.getLoopMode());
		assertEquals(Constants.ORDER_TYPE.DURATION, again.getVideoOrderType());
		assertEquals("LD", again.getShortDMVideoQualityName());
		assertEquals("tok", again.getYouTubeAccessToken());
		assertEquals(1700000000L, again.getYouTubeExpiredTime());
		assertEquals(1, again.getDownloadCount());
	}
}
