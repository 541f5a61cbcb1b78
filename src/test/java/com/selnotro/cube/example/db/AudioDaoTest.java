/*
 * Exercises the audio DAO obtained from the shared factory. Two rows are saved, read back in
 * insertion order, and then all deleted.
 */
package com.selnotro.cube.example.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioDaoTest {

	/**
	 * Builds one row in the shape that save() takes. Only the path and the length vary between
	 * calls.
	 */
	private static Map<String, Object> row(String path, long length) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", false);
		map.put("path", path);
		map.put("msgtime", "2013-05-01 10:00:00");
		map.put("filelength", length);
		return map;
	}

	@Test
	public void savesReadsInOrderAndClears() {
		AudioDao dao = DAOFactory.getInstance().getAudioDao(RuntimeEnvironment.getApplication());
		dao.save(row("/sdcard/a.amr", 2));
		dao.save(row("/sdcard/b.amr", 5));
		List<Map<String, Object>> data = dao.getData();
		assertEquals(2, data.size());
		assertEquals("/sdcard/a.amr", data.get(0).get("path"));
		// Values come back as strings even though a long and a boolean were stored, so these
		// assertions compare against text.
		assertEquals("5", data.get(1).get("filelength"));
		assertEquals("false", data.get(1).get("type"));
		dao.deleteAllData();
		assertTrue(dao.getData().isEmpty());
	}
}
