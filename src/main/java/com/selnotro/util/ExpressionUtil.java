/*
 * Builds, once per process, a table of EXPRESSION_LENGTH emoticons, each pairing a drawable id
 * with a text code such as "[/:005]" for index 5. It slices that table into pages of PAGE_LENGTH
 * cells for a grid panel whose last cell is always the delete key.
 */
package com.selnotro.util;

import com.zaldara.amp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表情工具(单例)：第n个表情的编码为"[/:nnn]"，图片为R.drawable.fnnn。
 * 表情面板每页getLength()个表情，最后一格是删除键；最后一页不足的位置为空格。
 */
public class ExpressionUtil {

	public static final int EXPRESSION_LENGTH = 107;

	// 每页表情数(不含删除键)，9列3行
	private static final int PAGE_LENGTH = 26;

	private static ExpressionUtil instance;

	private ExpressionElement[] elements = new ExpressionElement[EXPRESSION_LENGTH];

	private ExpressionUtil() {
		for (int i = 0; i < EXPRESSION_LENGTH; i++) {
			// f000..f106在R.drawable中连续编号
			elements[i] = new ExpressionElement(R.drawable.f000 + i,
					String.format("[/:%03d]", i));
		}
	}

	public static synchronized ExpressionUtil getInstance() {
		if (instance == null) {
			instance = new ExpressionUtil();
		}
		return instance;
	}

	public int getPage() {
		// Ceiling division: (107 + 25) / 26 = 5 pages, the last of them only partly filled.
		return (EXPRESSION_LENGTH + PAGE_LENGTH - 1) / PAGE_LENGTH;
	}

	public int getLength() {
		return PAGE_LENGTH;
	}

	/** 第page页的格子：getLength()个表情图片(不足为0)，再加删除键 */
	public List<Map<String, Object>> getImageIdList(int page) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The loop runs PAGE_LENGTH + 1 times, so every page yields 27 cells. For page 4, i runs
		// from 104 to 130: cells 104 to 106 are real images, 107 to 129 get 0, and 130 is the
		// delete icon.
		for (int i = page * PAGE_LENGTH; i <= (page + 1) * PAGE_LENGTH; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == (page + 1) * PAGE_LENGTH) {
				map.put("image", R.drawable.del_icon);
			} else {
				map.put("image", i < EXPRESSION_LENGTH ? elements[i].getId() : 0);
			}
			list.add(map);
		}
		return list;
	}

	public ExpressionElement getExpressionElement(int n) {
		// There is no bounds check, so n outside 0..106 throws ArrayIndexOutOfBoundsException.
		return elements[n];
	}

	public static class ExpressionElement {
		private int id;
		private String code;

		ExpressionElement(int id, String code) {
			this.id = id;
			this.code = code;
		}

		public int getId() {
			return id;
		}

		public String getCode() {
			return code;
		}
	}
}
