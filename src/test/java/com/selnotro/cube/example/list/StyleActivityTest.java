/*
 * Checks that the style list has eight rows. Even positions carry a label and a background
 * drawable, and odd positions are empty and have no background.
 */
package com.selnotro.cube.example.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleActivityTest {

	@Test
	public void styledRowsAlternateWithBlankOnes() {
		ListView list = (ListView) Run.open(StyleActivity.class, null).findViewById(R.id.listView1);
		assertEquals(8, list.getAdapter().getCount());
		String[] texts = { "listview_all", "", "listview_down", "", "listview_up", "", "listview_middle", "" };
		for (int i = 0; i < texts.length; i++) {
			// getView is called directly with no view to recycle, so each row is inflated fresh
			// and its own text and background are inspected.
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
			assertEquals(texts[i], text.getText().toString());
			// Even indexes are the styled rows, matching the non-empty entries in texts.
			if (i % 2 == 0) {
				assertNotNull(text.getBackground());
			} else {
				assertNull(text.getBackground());
			}
		}
	}
}
