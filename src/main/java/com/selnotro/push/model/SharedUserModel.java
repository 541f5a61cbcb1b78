/*
 * Concrete UserModel with its own table; IMModelManager files users of this class as shared.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.annotation.Table;

/**
 * 公有用户Model
 * */
@Table(name = "SharedUserModel")
public class SharedUserModel extends UserModel {

    public SharedUserModel(Context context) {
        super(context);
    }

}
