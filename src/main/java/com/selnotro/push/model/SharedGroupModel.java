/*
 * Concrete GroupModel with its own table; IMModelManager files groups of this class as shared.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.annotation.Table;

/**
 * 公有部门Model
 * */
@Table(name = "SharedGroupModel")
public class SharedGroupModel extends GroupModel {

    public SharedGroupModel(Context context) {
        super(context);
    }

}
