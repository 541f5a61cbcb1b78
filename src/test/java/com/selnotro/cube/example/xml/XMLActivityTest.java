/*
 * Presses the DOM, SAX and clear buttons in turn on the XML screen. It checks that each parser's
 * result is shown with its own prefix and text colour, and that clearing restores the prompt.
 */
package com.selnotro.cube.example.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMLActivityTest {

	@Test
	public void buttonsShowTheShippedMessages() {
		XMLActivity screen = Run.open(XMLActivity.class, null);
		TextView text = (TextView) screen.findViewById(R.id.xml_text);
		screen.findViewById(R.id.dom_btn).performClick();
		// Only the prefix and the start of the first message are checked, so changes later in the
		// list do not affect this assertion.
		assertTrue(text.getText().toString().startsWith("DOM获取的结果是：\n[2013-05-01 -- 2013-05-03--航班保障任务"));
		assertEquals(Color.GREEN, text.getCurrentTextColor());
		screen.findViewById(R.id.sax_btn).performClick();
		assertTrue(text.getText().toString().startsWith("SAX获取的结果是：\n[2013-05-01 -- 2013-05-03--航班保障任务"));
		assertEquals(Color.YELLOW, text.getCurrentTextColor());
		screen.findViewById(R.id.clear_btn).performClick();
		assertEquals("请点击按钮", text.getText().toString());
	}
}
