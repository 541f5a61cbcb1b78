/*
 * Concrete UserModel with its own table; IMModelManager files it under commonUserMap.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.annotation.Table;

@Table(name = "CommonUserModel")
public class CommonUserModel extends UserModel {

    public CommonUserModel(Context context) {
        super(context);
    }

}
