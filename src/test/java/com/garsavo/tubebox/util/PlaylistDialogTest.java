/*
 * Opens the create-playlist dialog on a bare Robolectric activity, enters a name of only spaces
 * and presses OK. It then checks that the refusal toast appears, no folder reaches DB and the
 * callback never runs.
 */
package com.garsavo.tubebox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.db.DB;
import com.welvalix.instatube.google.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogTest {
	/**
	 * Set only by cb's onSuccess, so it stays false unless the dialog reports success.
	 */
	private boolean called = false;

	private final APICallback cb = new APICallback() {
		@Override
		public void onSuccess() {
			called = true;
		}
	};

	@Test
	public void anEmptyNameIsRefused() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.showDialogForPlaylist(activity, cb, Utils.PLAYLIST_ACTION.CREATE, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_1)).setText("  ");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(activity.getString(R.string.please_enter_playlist_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, DB.getInstance().getFolderList().size());

		assertFalse(called);
	}
}
