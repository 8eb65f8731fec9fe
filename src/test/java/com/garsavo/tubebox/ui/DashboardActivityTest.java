/*
 * Drives DashboardActivity through Robolectric the way a user would. Folders are saved straight
 * into DB, the activity is built and set up, and then taps and typing in the latest dialog change
 * the shelf. Outcomes are read back from the shelf's views, the intents started, toasts and DB.
 * The helpers are static and package-visible because FolderDetailWoodActivityTest reuses folder,
 * start, shelfItems and text.
 */
package com.garsavo.tubebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.Download;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard and its folder jobs, run as a user would: taps, typing, confirming.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	@Before
	public void emptyDownloadQueue() {
		// DownloadManager is a singleton, so its queue can still hold connections from an earlier
		// test; clearing it keeps them out of this test's counts.
		DownloadManager.getInstance().getConnectionList().clear();
	}

	/**
	 * Saves a folder and marks it secure exactly when the passcode is non-empty, so "1234" gives a
	 * locked folder and "" an open one; the tests read the folder's ID only after addFolder has
	 * run.
	 */
	static Folder folder(String title, String passcode) {
		Folder f = new Folder();
		f.setTitle(title);
		f.setPasscode(passcode);
		f.setSecure(passcode.length() > 0);
		DB.getInstance().addFolder(f);
		return f;
	}

	static DashboardActivity start() {
		// setup() takes the activity through creation, start and resume, so the shelf reflects DB
		// at that moment; a folder saved afterwards shows only after another start(), as the first
		// test does.
		return Robolectric.buildActivity(DashboardActivity.class).setup().get();
	}

	// The folder items on the shelf, in order.
	static List<View> shelfItems(DashboardActivity activity) {
		List<View> items = new ArrayList<View>();
		// Each child of ll_content is a shelf row whose mainView holds the items; a child without
		// tv_folder_title is not counted as a folder.
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ll_content);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i).findViewById(R.id.mainView);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j).findViewById(R.id.tv_folder_title) != null)
					items.add(row.getChildAt(j));
		}
		return items;
	}

	static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	// Types into the latest dialog's fields (null leaves one as it is) and taps OK.
	static void answer(String name, String passcode) {
		// The latest dialog is the one the preceding tap opened: et_1 takes the name and et_2 the
		// passcode.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (name != null)
			((EditText) dialog.findViewById(R.id.et_1)).setText(name);
		if (passcode != null)
			((EditText) dialog.findViewById(R.id.et_2)).setText(passcode);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void startsOnTheShelfOfSavedFolders() {
		// Nothing has been saved yet, so the shelf is empty.
		assertEquals(0, shelfItems(start()).size());

		folder("Music", "");
		folder("Private", "1234");
		List<View> items = shelfItems(start());
		assertEquals(2, items.size());
		assertEquals("Music", text(items.get(0), R.id.tv_folder_title));
		assertEquals("0", text(items.get(0), R.id.tv_folder_count));
		assertEquals(View.GONE, items.get(0).findViewById(R.id.folder_lock).getVisibility());
		assertEquals("Private", text(items.get(1), R.id.tv_folder_title));
		assertEquals(View.VISIBLE, items.get(1).findViewById(R.id.folder_lock).getVisibility());
	}

	@Test
	public void createsAFolderWithAPasscodeFromTheAddButton() {
		DashboardActivity activity = start();
		activity.findViewById(R.id.tb_btn_addplaylist).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tapping the show-passcode box must switch the passcode field to a transformation that
		// shows the characters.
		dialog.findViewById(R.id.check_show_pass).performClick();
		assertTrue(((EditText) dialog.findViewById(R.id.et_2)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
		answer("Travel", "99");

		View item = shelfItems(activity).get(0);
		assertEquals("Travel", text(item, R.id.tv_folder_title));
		assertEquals("0", text(item, R.id.tv_folder_count));
		assertEquals(View.VISIBLE, item.findViewById(R.id.folder_lock).getVisibility());
		// The new folder is the only one, so it sits at index 0 of the list.
		assertEquals("99", DB.getInstance().getFolderList().get(0).getPasscode());
	}

	@Test
	public void opensAFolderAndALockedOneOnlyWithItsPasscode() {
		Folder open = folder("Music", ""), locked = folder("Private", "1234");
		DashboardActivity activity = start();
		// An open folder starts the folder screen at once, with the ID and name as extras.
		shelfItems(activity).get(0).findViewById(R.id.folder_frame).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolderDetailWoodActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(open.getID(), started.getIntExtra("Folder_ID", -1));
		assertEquals("Music", started.getStringExtra("Folder_Name"));

		shelfItems(activity).get(1).findViewById(R.id.folder_frame).performClick();
		// A wrong passcode shows a toast and starts nothing; the next answer goes to the latest
		// dialog again, without a new tap on the folder.
		answer(null, "0000");
		assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		answer(null, "1234");
		assertEquals(locked.getID(), shadowOf(activity).getNextStartedActivity().getIntExtra("Folder_ID", -1));
	}

	@Test
	public void aLongPressEntersEditModeAndTheEditButtonLeavesIt() {
		folder("Music", "");
		DashboardActivity activity = start();
		// A long press on any folder turns edit mode on for the whole shelf.
		shelfItems(activity).get(0).findViewById(R.id.folder_frame).performLongClick();
		assertTrue(activity.isEditMode);
		View item = shelfItems(activity).get(0);
		assertEquals(View.VISIBLE, item.findViewById(R.id.btn_delete).getVisibility());
		// Items in edit mode show the delete button and carry an animation.
		assertNotNull(item.findViewById(R.id.folder_item).getAnimation());

		// The same edit button that can turn edit mode on turns it off here.
		activity.findViewById(R.id.tb_btn_editfolder).performClick();
		assertFalse(activity.isEditMode);
		assertEquals(View.GONE, shelfItems(activity).get(0).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void editModeRenamesAFolderAndSetsAndClearsItsPasscode() {
		Folder f = folder("Old", "");
		DashboardActivity activity = start();
		activity.findViewById(R.id.tb_btn_editfolder).performClick();
		// In edit mode a tap opens the edit dialog instead of the folder.
		shelfItems(activity).get(0).findViewById(R.id.folder_frame).performClick();
		answer("New", "77");
		View item = shelfItems(activity).get(0);
		assertEquals("New", text(item, R.id.tv_folder_title));
		assertEquals(View.VISIBLE, item.findViewById(R.id.folder_lock).getVisibility());
		assertEquals("77", DB.getInstance().getAFolderByFolderID(f.getID()).getPasscode());

		// The folder is now locked, so the tap first asks for the current passcode "77"; the
		// second answer then clears the passcode in the edit dialog, which also hides the lock.
		item.findViewById(R.id.folder_frame).performClick();
		answer(null, "77");
		answer(null, "");
		assertEquals(View.GONE, shelfItems(activity).get(0).findViewById(R.id.folder_lock).getVisibility());
		assertEquals("", DB.getInstance().getAFolderByFolderID(f.getID()).getPasscode());
	}

	@Test
	public void deletesAFolderWithItsVideosDownloadsAndFilesAfterConfirming() throws Exception {
		Folder f = folder("Clips", "");
		// Builds a folder holding one Vimeo video, a finished download record for it that
		// DownloadManager reloads, and a file named after the video ID in the video directory; the
		// delete must remove all of these.
		Video video = new Video();
		video.setVideoID("vm1");
		video.setType(Constants.VIDEO_TYPE.VIMEO);
		Utils.addVideoToFolder(null, video, f.getID());
		Download download = new Download(video);
		download.setStatus(Download.STATUS_FINISHED);
		DB.getInstance().addDownload(download);
		DownloadManager.getInstance().load();
		final File file = new File(Utils.getVideoDir(), "vm1.mp4");
		file.createNewFile();

		DashboardActivity activity = start();
		activity.findViewById(R.id.tb_btn_editfolder).performClick();
		shelfItems(activity).get(0).findViewById(R.id.btn_delete).performClick();
		// Declining the confirmation leaves the folder in place.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertEquals(1, shelfItems(activity).size());

		shelfItems(activity).get(0).findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals(0, shelfItems(activity).size());
		assertEquals(0, DB.getInstance().getFolderList().size());
		// After the folder is deleted, checkVideoExist finds nothing for vm1.
		assertEquals(0, DB.getInstance().checkVideoExist("vm1"));
		// The folder and its video are gone as soon as the click returns, but the file and the
		// download record are removed later, so the test waits for both.
		TestUtil.waitFor(() -> !file.exists() && !DB.getInstance().isExistDownload("vm1"));
	}
}
