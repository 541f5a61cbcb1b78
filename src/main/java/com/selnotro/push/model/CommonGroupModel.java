/*
 * Concrete GroupModel with its own table; IMModelManager files it as a common group.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.annotation.Table;

@Table(name = "CommonGroupModel")
public class CommonGroupModel extends GroupModel {

    public CommonGroupModel(Context context) {
        super(context);
    }

}
