/*
 * Maps a row of the Categories table through ActiveAndroid; items() fetches the Item rows whose
 * Category column refers to this record, so the relation is stored only on the Item side.
 */
package com.selnotro.cube.example.db.domain;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Categories")
public class Category extends ActiveRecordBase<Category> {

    @Column(name = "Name")
    public String name;

    public Category(Context context) {
        super(context);
    }

    public List<Item> items() {
        return getMany(Item.class, "Category");
    }
}
