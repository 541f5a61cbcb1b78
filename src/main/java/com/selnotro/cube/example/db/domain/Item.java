/*
 * Maps a row of the Items table through ActiveAndroid; its Category column stores a reference to a
 * Category record, which Category.items() queries back.
 */
package com.selnotro.cube.example.db.domain;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Items")
public class Item extends ActiveRecordBase<Item> {

	@Column(name = "Category")
	public Category category;

	@Column(name = "Name")
	public String name;

	public Item(Context context) {
		super(context);
	}
}
