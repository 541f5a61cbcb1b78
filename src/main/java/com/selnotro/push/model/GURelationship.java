/*
 * Stored row that pairs a group code with a user jid, so many-to-many membership is kept as one
 * row per user-group pair. Both columns start null and are set only through the plain accessors.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 用户关系表，用户-部门多对多关系表
 * */
@Table(name = "GURelationship")
public class GURelationship extends ActiveRecordBase<GURelationship> {
    @Column
    private String groupCode = null;
    @Column
    private String userJid = null;

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getUserJid() {
        return userJid;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    public GURelationship(Context context) {
        super(context);
    }

}
