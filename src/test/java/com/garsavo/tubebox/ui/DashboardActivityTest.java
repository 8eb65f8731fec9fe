package com.garsavo.tubebox.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.welvalix.instatube.google.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

	private static Folder folder(String title, String passcode) {
		Folder f = new Folder();
		f.setTitle(title);
		f.setPasscode(passcode);
		f.setSecure(passcode.length() > 0);
		DB.getInstance().addFolder(f);
		return f;
	}

	// The folder items on the shelf, in order.
	static List<View> shelfItems(DashboardActivity activity) {
		List<View> items = new ArrayList<View>();
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ll_content);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i).findViewById(R.id.mainView);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j).findViewById(R.id.tv_folder_title) != null)
					items.add(row.getChildAt(j));
		}
		return items;
	}

	@Test
	public void startsOnTheShelfOfSavedFolders() {
		DashboardActivity empty = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertEquals(0, shelfItems(empty).size());

		folder("Music", "");
		folder("Private", "1234");
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		List<View> items = shelfItems(activity);
		assertEquals(2, items.size());
		assertEquals("Music", ((TextView) items.get(0).findViewById(R.id.tv_folder_title)).getText().toString());
		assertEquals("0", ((TextView) items.get(0).findViewById(R.id.tv_folder_count)).getText().toString());
		assertEquals(View.GONE, items.get(0).findViewById(R.id.folder_lock).getVisibility());
		assertEquals("Private", ((TextView) items.get(1).findViewById(R.id.tv_folder_title)).getText().toString());
		assertEquals(View.VISIBLE, items.get(1).findViewById(R.id.folder_lock).getVisibility());
	}
}
