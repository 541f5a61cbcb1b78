/*
 * Abstract stored group that also keeps an in-memory member list plus a map from jid to member.
 * Only groupCode and groupName are columns; the list and the map are not stored. addUserModel
 * keeps both in step under the list lock, the two remove methods drop entries from both, and
 * getAllUserIsRead sums the members' unread counts.
 */
package com.selnotro.push.model;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用户列表组<br>
 * 用于存储从服务器提取的部门或组信息<br>
 */
public abstract class GroupModel extends ActiveRecordBase<GroupModel> implements Serializable,
        Comparable<GroupModel> {

    private static final long serialVersionUID = 1L;
    @Column
    public String groupCode = null;
    @Column
    private String groupName = null;
    /**
     * Members in the order they were added. IMModelManager.syncUsers clears and refills this list
     * directly through getList, and that does not touch toolMap.
     */
    private List<UserModel> list = new ArrayList<UserModel>();
    /**
     * Index from jid to member. If a later member has the same jid, it replaces the earlier entry
     * here, while both stay in the list.
     */
    private Map<String, UserModel> toolMap = new HashMap<String, UserModel>();

    public GroupModel(Context context) {
        super(context);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<UserModel> getList() {
        return list;
    }

    public void setList(List<UserModel> list) {
        this.list = list;
    }

    /**
     * 增加一个用户模型，同时在Map中增加一个映射
     * 
     * @param userModel
     */
    public void addUserModel(UserModel userModel) {
        synchronized (list) {
            list.add(userModel);
            // 用户集合中增加该用户
            toolMap.put(userModel.getJid(), userModel);
        }
    }

    /**
     * simply for remove some one while move in
     * 
     * @param userModel
     */
    public void removeUserModel(UserModel userModel) {
        // Membership is tested with equals, so an unknown user throws IllegalStateException before
        // anything changes. The loop then removes every equal entry, not only the first.
        if (!list.contains(userModel)) {
            throw new IllegalStateException("用户不存在");
        }
        synchronized (list) {
            Iterator<UserModel> iter = list.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(userModel)) {
                    iter.remove();
                    toolMap.remove(userModel.getJid());
                }
            }
        }
    }

    /**
     * simply for remove some one while move in
     * 
     * @param jid
     */
    public void removeUserModel(String jid) {
        // 将要删除的用户模型
        UserModel removed = toolMap.remove(jid);
        // Removes every list entry equal to the model the map held for jid.
        Iterator<UserModel> iter = list.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(removed)) {
                iter.remove();
            }
        }
    }

    public int size() {
        return list.size();
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    @Override
    public int compareTo(GroupModel another) {
        return 0;
    }

    /**
     * 清除一切清单
     */
    public void clear() {
        this.list.clear();
        this.toolMap.clear();
    }

    // 获取所有用户未读消息数
    public int getAllUserIsRead() {
        // Adds up getIsRead over the members; for example, members with 2, 0 and 3 unread give 5,
        // and an empty group gives 0.
        int isRead = 0;

        for (UserModel user : getList()) {
            isRead += user.getIsRead();
        }
        return isRead;
    }
}
