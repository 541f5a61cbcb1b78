/*
 * Checks that clicking the async screen's button shows a placeholder, then each progress step,
 * then the final text. It does this by recording every text change the button goes through.
 */
package com.selnotro.cube.example.asyn;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.zaldara.amp.android.R;
import com.zaldara.amp.android.Run;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncActivityTest {

	@Test
	public void buttonShowsEachStepThenTheResult() {
		final Button button = (Button) Run.open(AsyncActivity.class, null).findViewById(R.id.button1);
		final List<String> shown = new ArrayList<String>();
		// The watcher is attached before the click, so every intermediate text is captured in
		// order and not only the last one.
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
		button.performClick();
		// Waiting for the final text makes sure the background work has finished before the whole
		// sequence is compared.
		Run.until(() -> "ABCDEFG".equals(button.getText().toString()));
		assertEquals("[###, 1, 2, 3, 4, 5, 6, 7, ABCDEFG]", shown.toString());
	}
}
