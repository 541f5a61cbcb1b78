/*
 * Opening the DB example screen saves a category and reads it back in two ways. The test checks
 * both reads through the lines logged under the cube tag that carry the data marker, in the order
 * they were logged.
 */
package com.selnotro.cube.example.db;

import static org.junit.Assert.assertEquals;

import com.zaldara.amp.android.Run;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBActivityTest {

	@Test
	public void screenSavesACategoryAndReadsItBackBothWays() {
		Run.open(DBActivity.class, null);
		assertEquals("[数据库数据：aaa###, ===数据库数据：1=aaa]", ShadowLog.getLogsForTag("cube").stream()
				.map(l -> l.msg).filter(m -> m.contains("数据库数据")).collect(Collectors.toList()).toString());
	}
}
