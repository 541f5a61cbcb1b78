/*
 * Abstract stored chat contact keyed by jid, holding profile fields, an unread message count and
 * the latest conversation. Profile fields, the unread count and the last date are columns.
 * Presence, roster type and the last conversation live only in memory. setLastConversation saves
 * immediately, while the other setters change only memory until save is called.
 */
package com.selnotro.push.model;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.activeandroid.ActiveRecordBase;
import com.activeandroid.annotation.Column;
import com.zaldara.amp.android.R;
import com.selnotro.cube.chat.chatroom.Conversation;

import java.io.Serializable;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 用户模型
 * */
public abstract class UserModel extends ActiveRecordBase<UserModel> implements Serializable {
    private static final long serialVersionUID = 1L;
    @Column
    private String jid = null; // 用户jid
    @Column
    private int status = UserStatus.USER_STATE_OFFLINE;
    @Column
    private String name = null; // 用户名
    @Column
    private String sex = null; // 用户性别
    @Column
    private String airportCode = null; // 用户机场
    /**
     * Changed only in memory by increaseIsReadCount, clearIsReadCount and setIsRead, so the new
     * value is stored only after save.
     */
    @Column
    private int isRead = 0; // 该用户未读消息数
    @Column
    private String groupName = null; // 用户所在部门

    @Column
    private String lastDate = null;

    /**
     * getStatus and setStatus read and write this field rather than the status column. It is not a
     * column, so every new instance starts offline.
     */
    private int isOnLine = UserStatus.USER_STATE_OFFLINE; // 该用户的在线状态

    /**
     * Copied between models by IMModelManager but never stored.
     */
    private RosterPacket.ItemType type = null; // 该用户 的来往状态

    private Conversation lastConversation = null; // 和该用户的最新一条消息

    public UserModel(Context context) {
        super(context);
    }

    /**
     * 该用户未读消息数加1
     */
    public void increaseIsReadCount() {
        // Adds one without saving; IMModelManager.init calls save right after.
        this.isRead++;
    }

    /**
     * 该用户未读消息数清空
     */
    public void clearIsReadCount() {
        this.isRead = 0;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public int getStatus() {
        return this.isOnLine;
    }

    public void setStatus(int status) {
        this.isOnLine = status;
    }

    public String getJid() {
        return this.jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * 获取用户名
     * 
     * @return 返回用户名
     */
    public String getName() {
        return this.name;
    }

    /**
     * 设置用户名
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取用户性别
     * 
     * @return the sex
     */
    public String getSex() {
        return this.sex;
    }

    /**
     * 设置用户性别
     * 
     * @param sex
     *            the sex to set
     */
    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public Conversation getLastConversation() {
        return this.lastConversation;
    }

    /**
     * Also copies the conversation's local time into lastDate and saves the whole record,
     * including the unread count. A null conversation is stored, and then getLocalTime throws
     * NullPointerException before the save.
     */
    public void setLastConversation(Conversation c) {
        this.lastConversation = c;
        this.lastDate = c.getLocalTime();
        Log.e("setLastConversation", "保存最后聊天时间setLastConversation");
        this.save();
    }

    /**
     * @return the isRead
     */
    public int getIsRead() {
        return this.isRead;
    }

    /**
     * @param isRead
     *            the isRead to set
     */
    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public RosterPacket.ItemType getType() {
        return this.type;
    }

    public void setType(RosterPacket.ItemType type) {
        this.type = type;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    /**
     * Picks the avatar by sex and presence. Exactly "female" or "male" get their own images; any
     * other value, null included, gets the unknown image and a log line. Within each, offline
     * shows the outline image, and online, away and busy all show the online image. A status
     * outside the four codes leaves the icon unchanged.
     */
    public void setIcon(ImageView icon){
        final String sex = this.getSex();
        final int status = this.getStatus();
        if ("female".equals(sex)) {
            if(status == UserStatus.USER_STATE_AWAY){
                icon.setImageResource(R.drawable.chatroom_female_online);
            } else if(status == UserStatus.USER_STATE_BUSY){
                icon.setImageResource(R.drawable.chatroom_female_online);
            } else if(status == UserStatus.USER_STATE_OFFLINE){
                icon.setImageResource(R.drawable.chatroom_female_outline);
            } else if(status == UserStatus.USER_STATE_ONLINE){
                icon.setImageResource(R.drawable.chatroom_female_online);
            }
        } else if ("male".equals(sex)) {
            if(status == UserStatus.USER_STATE_AWAY){
                icon.setImageResource(R.drawable.chatroom_male_online);
            } else if(status == UserStatus.USER_STATE_BUSY){
                icon.setImageResource(R.drawable.chatroom_male_online);
            } else if(status == UserStatus.USER_STATE_OFFLINE){
                icon.setImageResource(R.drawable.chatroom_male_outline);
            } else if(status == UserStatus.USER_STATE_ONLINE){
                icon.setImageResource(R.drawable.chatroom_male_online);
            }
        } else {
            Log.v("usermodel", this.getName() + "unknown sex");
            if(status == UserStatus.USER_STATE_AWAY){
                icon.setImageResource(R.drawable.chatroom_unknow_online);
            } else if(status == UserStatus.USER_STATE_BUSY){
                icon.setImageResource(R.drawable.chatroom_unknow_online);
            } else if(status == UserStatus.USER_STATE_OFFLINE){
                icon.setImageResource(R.drawable.chatroom_unknow_outline);
            } else if(status == UserStatus.USER_STATE_ONLINE){
                icon.setImageResource(R.drawable.chatroom_unknow_online);
            }
        }
    }

}
