/*
 * Process-wide in-memory registry of groups and users built from loaded group models. init adds
 * each group, which merges repeated group codes and user jids into one canonical model each. It
 * then counts the buffered conversations into per-user unread counts, totals them, and passes the
 * group list to the callback. Groups and users are also split into shared and common sets by
 * runtime class, and userInGroups records each jid's groups. The sort helpers put online users
 * first, with each part ordered by name under Chinese collation.
 */
package com.selnotro.push.model;

import com.selnotro.cube.chat.chatroom.Conversation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smackx.packet.VCard;

public class IMModelManager {
    // 所有部门Map
    private Map<String, GroupModel> groupMap = new HashMap<String, GroupModel>();
    // 公共部门Map
    private Map<String, GroupModel> sharedGroupMap = new HashMap<String, GroupModel>();
    // 私有部门Map
    private Map<String, GroupModel> commonGroupMap = new HashMap<String, GroupModel>();

    // 所有用户Map
    private Map<String, UserModel> userMap = new HashMap<String, UserModel>();
    // 公共用户Map
    private Map<String, UserModel> sharedUserMap = new HashMap<String, UserModel>();
    // 私有用户Map
    private Map<String, UserModel> commonUserMap = new HashMap<String, UserModel>();

    // 用户所属的部门
    private Map<String, Map<String, GroupModel>> userInGroups = new HashMap<String, Map<String, GroupModel>>();

    // 临时最近历史列表(用于初始化是集中统计，临时存储)
    private List<Conversation> tmpConversation = new ArrayList<Conversation>();

    // 临时未读数Map（用于初始化集中统计，临时存储）
    private Map<String, Integer> tmpUserIsRead = new HashMap<String, Integer>();

    /**
     * sortMap can leave a map in sorted order only if the map keeps insertion order, as this
     * LinkedHashMap does.
     */
    private Map<String, UserModel> collectedData = new LinkedHashMap<String, UserModel>();

    /**
     * addGroup appends on every call, so a group code passed twice is listed twice.
     */
    private List<GroupModel> groups = new ArrayList<GroupModel>();

    private List<GroupModel> sharedGroups = new ArrayList<GroupModel>();
    private List<GroupModel> commonGroups = new ArrayList<GroupModel>();

    private UserModel myAccount = null;

    /**
     * Running unread total: initAllUserIsRead recomputes it from userMap, and the increase and
     * decrease methods adjust it between recomputes.
     */
    private int isReadCount = 0;

    private IMModelManager() {

    }

    private static IMModelManager imModelManager = null;

    /**
     * Type codes accepted by getGroups(int).
     */
    private static final int COMMON = 1;
    private static final int SHARED = 2;

    /**
     * 单例获取实例
     */
    public static synchronized IMModelManager instance() {

        // Creates the instance lazily under the class lock, so concurrent first calls still get a
        // single instance.
        if (null == imModelManager) {
            imModelManager = new IMModelManager();
        }

        return imModelManager;
    }

    /**
     * Leaves groupMap, userMap, collectedData and tmpConversation intact. So groups and users from
     * an earlier init are reused as the canonical models when their codes or jids come back.
     */
    private void clearAll() {
        this.sharedGroupMap.clear();
        this.commonGroupMap.clear();
        this.sharedUserMap.clear();
        this.commonUserMap.clear();
        this.groups.clear();
        this.sharedGroups.clear();
        this.commonGroups.clear();
        this.userInGroups.clear();
    }

    /**
     * Merges rather than replaces: keys already present are overwritten and all other entries are
     * kept.
     */
    public void initCollected(Map<String, UserModel> list) {
        collectedData.putAll(list);
    }

    public interface CallBack {
        public void call(List<GroupModel> group);
    }

    /**
     * Groups must be added before the conversation pass, because that pass looks users up in
     * userMap, and the total is recomputed only after the increments. Each buffered conversation
     * adds one unread to its sender and saves that user; conversations from unknown jids are
     * skipped. For example, three buffered conversations from one jid raise that user's count by
     * 3.
     */
    public void init(List<GroupModel> list, CallBack callBack) {
        this.clearAll();

        Iterator<GroupModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            addGroup(iterator.next());
        }

        // 在此处集中统计最近联系人和消息
        int count = tmpConversation.size();
        for (int i = 0; i < count; i++) {
            Conversation c = tmpConversation.get(i);
            String friendJid = c.getFromWho();

            UserModel user = userMap.get(friendJid);

            if (user != null) {
                user.increaseIsReadCount();
                user.save();
            }
        }

        // Cleared so that a later init does not count the same conversations again.
        tmpConversation.clear();
        initAllUserIsRead();

        if (callBack != null) {
            callBack.call(getGroups());
        }
    }

    /**
     * Looks up the canonical group by code. A new code makes the passed object canonical and files
     * it as shared or common by runtime class. Properties are then copied onto the canonical
     * group, which is appended to groups and to its shared or common list, and the passed members
     * are merged in through syncUsers.
     */
    public void addGroup(GroupModel groupModel) {
        GroupModel model = this.groupMap.get(groupModel.getGroupCode());

        if (model == null) {
            model = groupModel;
            this.groupMap.put(groupModel.getGroupCode(), groupModel);
            if (SharedGroupModel.class.isAssignableFrom(groupModel.getClass())) {
                sharedGroupMap.put(groupModel.getGroupCode(), groupModel);
            } else {
                commonGroupMap.put(groupModel.getGroupCode(), groupModel);
            }
        }
        copyGroupModelProperties(model, groupModel);

        synchronized (groups) {
            groups.add(model);
        }

        if (SharedGroupModel.class.isAssignableFrom(groupModel.getClass())) {
            sharedGroups.add(model);
        } else {
            commonGroups.add(model);
        }

        // 把部门所有的用户复制
        syncUsers(model, groupModel.getList());
    }

    /**
     * Iterates over a copy because users may be the canonical group's own list, which addUser and
     * the final clear would change mid-loop. Each user is merged into userMap first. The group's
     * list is then replaced by the canonical models for those jids, each kept once, in HashSet
     * order rather than input order.
     */
    private void syncUsers(GroupModel groupModel, List<UserModel> users) {
        CopyOnWriteArrayList<UserModel> cow = new CopyOnWriteArrayList<UserModel>(users);

        for (UserModel userModel : cow) {
            addUser(groupModel, userModel);
        }

        // 保存的部门只留下传入的用户(userMap中的模型)
        Set<UserModel> keptUsers = new HashSet<UserModel>();
        for (UserModel userModel : cow) {
            keptUsers.add(userMap.get(userModel.getJid()));
        }

        List<UserModel> stored = groupMap.get(groupModel.getGroupCode()).getList();
        stored.clear();
        stored.addAll(keptUsers);
    }

    /**
     * Records that the jid belongs to the group, keyed by group code, and creates the jid's inner
     * map on first use. Adding the same pair again simply overwrites it.
     */
    private void addCategory(String jid, GroupModel groupModel) {
        Map<String, GroupModel> groupsOfUser = this.userInGroups.get(jid);

        if (groupsOfUser == null) {
            groupsOfUser = new HashMap<String, GroupModel>();
            this.userInGroups.put(jid, groupsOfUser);
        }

        groupsOfUser.put(groupModel.getGroupCode(), groupModel);

    }

    /**
     * The first model seen for a jid becomes canonical, is filed as shared or common by runtime
     * class, and is added to groupModel. A later model for the same jid only has its profile
     * fields copied onto the canonical one; syncUsers rebuilds the group's list afterwards either
     * way.
     */
    public void addUser(GroupModel groupModel, UserModel userModel) {

        addCategory(userModel.getJid(), groupModel);

        UserModel model = this.userMap.get(userModel.getJid());

        if (model == null) {
            model = userModel;
            this.userMap.put(userModel.getJid(), userModel);

            if (SharedUserModel.class.isAssignableFrom(userModel.getClass())) {
                sharedUserMap.put(userModel.getJid(), userModel);
            } else {
                commonUserMap.put(userModel.getJid(), userModel);
            }

            groupModel.addUserModel(model);
        }
        copyUserModelProperties(model, userModel);
    }

    public Map<String, Integer> getTmpUserIsRead() {
        return tmpUserIsRead;
    }

    public void setTmpUserIsRead(Map<String, Integer> tmpUserIsRead) {
        this.tmpUserIsRead = tmpUserIsRead;
    }

    public List<GroupModel> getGroups() {
        return groups;
    }

    public List<GroupModel> getShareGroups() {
        return sharedGroups;
    }

    public List<GroupModel> getCommonGroups() {
        return commonGroups;
    }

    public Map<String, UserModel> getCollectedData() {
        return this.collectedData;
    }

    /**
     * type = 1 返回commonGroups，type = 2 返回sharedGroups
     * 
     * @param type
     * @return
     */
    public List<GroupModel> getGroups(int type) {
        // Any value other than COMMON (1) or SHARED (2) throws RuntimeException.
        switch (type) {
        case COMMON:
            return getCommonGroups();
        case SHARED:
            return getShareGroups();
        default:
            throw new RuntimeException();
        }
    }

    public GroupModel getGroupModel(String groupCode) {
        return groupMap.get(groupCode);
    }

    /**
     * Throws NullPointerException for an unknown group code, because getGroupModel returns null
     * for it.
     */
    public List<UserModel> getUserModelByGroupCode(String groupCode) {
        return getGroupModel(groupCode).getList();
    }

    public UserModel getUserModel(String jid) {
        return userMap.get(jid);
    }

    /**
     * Removes the jid from every group recorded for it in userInGroups, while the user stays in
     * userMap and userInGroups. An unknown jid throws NullPointerException.
     */
    public void deleteUserModelInAll(String jid) {
        Collection<GroupModel> c = this.userInGroups.get(jid).values();
        for (GroupModel groupModel : c) {
            groupModel.removeUserModel(jid);
        }
    }

    public void deleteUserModelInAll(UserModel model) {
        this.deleteUserModelInAll(model.getJid());
    }

    public void deleteUserModelInGroup(String groupCode, String jid) {
        groupMap.get(groupCode).removeUserModel(jid);
    }

    public void deleteUserModelInGroup(GroupModel groupModel, UserModel userModel) {
        this.deleteUserModelInGroup(groupModel.getGroupCode(), userModel.getJid());
    }

    /**
     * Drops the group from the maps and lists only, so its users stay in userMap and userInGroups.
     * An unknown code leaves everything unchanged.
     */
    public void deleteGroup(String groupCode) {
        GroupModel removedModel = groupMap.remove(groupCode);
        sharedGroups.remove(removedModel);
        commonGroups.remove(removedModel);
        groups.remove(removedModel);
        sharedGroupMap.remove(groupCode);
        commonGroupMap.remove(groupCode);

    }

    public void deleteGroup(GroupModel groupModel) {
        this.deleteGroup(groupModel.getGroupCode());
    }

    /**
     * Copies only name, jid, airport code, sex and roster type. Unread count, status, last date
     * and group name stay as they are on oldUser.
     */
    private void copyUserModelProperties(UserModel oldUser, UserModel newUser) {
        oldUser.setName(newUser.getName());
        oldUser.setJid(newUser.getJid());
        oldUser.setAirportCode(newUser.getAirportCode());
        oldUser.setSex(newUser.getSex());
        oldUser.setType(newUser.getType());
    }

    /**
     * Copies the code and name only; the member lists are merged separately by syncUsers.
     */
    private void copyGroupModelProperties(GroupModel oldGroup, GroupModel newGroup) {
        oldGroup.setGroupCode(newGroup.getGroupCode());
        oldGroup.setGroupName(newGroup.getGroupName());
    }

    public Map<String, UserModel> getUserMap() {
        return userMap;
    }

    /**
     * sort by name
     * */
    public void sortAllOnlineUser() {

        for (GroupModel g : groups) {
            sortOnlineUserInGroup(g);
        }

    }

    public void sortAllOnlineUser(List<UserModel> list) {

        sort(list);

    }

    public void sortAllOnlineUserMap(Map<String, UserModel> map) {

        sortMap(map);

    }

    /**
     * Gathers the values into new lists before map.clear, because the values view empties along
     * with the map. It then refills the map with online users first, each part sorted by name.
     */
    private void sortMap(Map<String, UserModel> map) {
        Collection<UserModel> list = map.values();
        List<UserModel> onlineUsers = new ArrayList<UserModel>();
        List<UserModel> outlineUsers = new ArrayList<UserModel>();

        for (UserModel u : list) {

            if (u.getStatus() == UserStatus.USER_STATE_OFFLINE) {
                outlineUsers.add(u);
            } else {
                onlineUsers.add(u);
            }
        }
        Collections.sort(onlineUsers, new SortByName());
        Collections.sort(outlineUsers, new SortByName());

        map.clear();

        for (UserModel u : onlineUsers) {
            map.put(u.getJid(), u);
        }
        for (UserModel u : outlineUsers) {
            map.put(u.getJid(), u);
        }

    }

    public void sortOnlineUserInGroup(GroupModel group) {

        if (group != null) {
            sort(group.getList());
        }
    }

    /**
     * Rewrites the list in place, so callers holding it see the new order. Away and busy users
     * count as online; for example, statuses offline, busy and online give the two non-offline
     * users by name, then the offline one.
     */
    private void sort(List<UserModel> list) {
        List<UserModel> onlineUsers = new ArrayList<UserModel>();
        List<UserModel> outlineUsers = new ArrayList<UserModel>();

        for (UserModel u : list) {

            if (u.getStatus() == UserStatus.USER_STATE_OFFLINE) {
                outlineUsers.add(u);
            } else {
                onlineUsers.add(u);
            }
        }
        Collections.sort(onlineUsers, new SortByName());
        Collections.sort(outlineUsers, new SortByName());

        list.clear();

        list.addAll(onlineUsers);
        list.addAll(outlineUsers);

    }

    public void cleanCollectedData() {
        collectedData.clear();
    }

    /**
     * Unlike clearAll, also empties groupMap, userMap, collectedData and tmpConversation, so the
     * next init builds fresh canonical models. tmpUserIsRead and isReadCount are left as they are.
     */
    public void cleanAll() {
        this.groupMap.clear();
        this.sharedGroupMap.clear();
        this.commonGroupMap.clear();
        this.userMap.clear();
        this.sharedUserMap.clear();
        this.commonUserMap.clear();
        this.collectedData.clear();
        this.groups.clear();
        this.sharedGroups.clear();
        this.commonGroups.clear();
        this.userInGroups.clear();
        this.tmpConversation.clear();
    }

    private UserModel getMyAccount() {
        if (myAccount == null) {
            VCard card = new VCard();
        }
        return myAccount;
    }

    /**
     * Stores a snapshot of the user's current unread count under its jid; later changes to the
     * user are not reflected.
     */
    public void putTmpUserIsRead(UserModel user) {
        this.tmpUserIsRead.put(user.getJid(), user.getIsRead());
    }

    /**
     * Held until the next init, which counts each buffered conversation as one unread message for
     * its sender.
     */
    public void putTmpConversations(Conversation conversation) {
        this.tmpConversation.add(conversation);
    }

    public int getAllUserIsRead() {
        return this.isReadCount;
    }

    public void increaseAllUserIsRead() {
        isReadCount++;
    }

    /**
     * Keeps the total from going below zero.
     */
    public void decreaseAllUserIsRead() {
        if (isReadCount != 0) {
            isReadCount--;
        }
    }

    /**
     * Recomputes the total from every canonical user; for example, users with 2, 0 and 5 unread
     * give 7.
     */
    public void initAllUserIsRead() {
        this.isReadCount = 0;
        for (Iterator<Map.Entry<String, UserModel>> iterator = userMap.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<String, UserModel> entry = iterator.next();
            String key = entry.getKey();
            UserModel user = entry.getValue();
            if (user.getIsRead() != 0) {
                this.isReadCount += user.getIsRead();
            }
        }
    }

    /**
     * Computes the same sum as initAllUserIsRead but returns it without storing it in isReadCount.
     */
    public int getAllUserIsReadCount() {
        int count = 0;
        for (Iterator<Map.Entry<String, UserModel>> iterator = userMap.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<String, UserModel> entry = iterator.next();
            String key = entry.getKey();
            UserModel user = entry.getValue();
            if (user.getIsRead() != 0) {
                count += user.getIsRead();
            }
        }
        return count;
    }

    /**
     * Orders users by name using a Chinese-locale Collator fetched on each comparison. Both
     * arguments are cast to UserModel, so any other type throws ClassCastException.
     */
    class SortByName implements Comparator<Object> {
        public int compare(Object o1, Object o2) {
            Collator cmp = Collator.getInstance(Locale.CHINA);
            UserModel g1 = (UserModel) o1;
            UserModel g2 = (UserModel) o2;
            return cmp.compare(g1.getName(), g2.getName());
        }
    }
}
