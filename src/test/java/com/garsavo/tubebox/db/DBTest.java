package com.garsavo.tubebox.db;

import static org.junit.Assert.assertEquals;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	static Video video(String id, String title, int duration, Constants.VIDEO_TYPE type, int folder) {
		Video v = new Video();
		v.setFolderID(folder);
		v.setVideoID(id);
		v.setTitle(title);
		v.setDuration(duration);
		v.setType(type);
		v.setCreatedAt(new Date());
		return v;
	}

	@Test
	public void savedFolderAndVideosComeBackOrderedAndFiltered() {
		DB db = DB.getInstance();
		Folder folder = new Folder();
		folder.setTitle("Cats");
		int id = db.addFolder(folder);
		db.actionAddVideo(video("b2", "Cat piano", 300, Constants.VIDEO_TYPE.VIMEO, id), id);
		db.actionAddVideo(video("a1", "Angry cat", 30, Constants.VIDEO_TYPE.YOUTUBE, id), id);
		db.actionAddVideo(video("c3", "Dog show", 120, Constants.VIDEO_TYPE.DAILYMOTION, id), id);

		assertEquals(3, db.getAFolderByFolderID(id).getCount());
		List<Video> byTitle = db.getVideoListByFolderID(id, Constants.ORDER_TYPE.VIDEO_TITLE, null);
		assertEquals("Angry cat", byTitle.get(0).getTitle());
		assertEquals("Dog show", byTitle.get(2).getTitle());
		List<Video> byDuration = db.getVideoListByFolderID(id, Constants.ORDER_TYPE.DURATION, null);
		assertEquals("a1", byDuration.get(0).getVideoID());
		assertEquals(Constants.VIDEO_TYPE.VIMEO, byDuration.get(2).getType());
		List<Video> cats = db.getVideoListByFolderID(id, Constants.ORDER_TYPE.NONE, "cat");
		assertEquals(2, cats.size());
		assertEquals("b2", cats.get(0).getVideoID());
	}
}
