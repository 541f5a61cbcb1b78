/*
 * Holds one message-history record as plain mutable fields, each with a getter and a setter. It
 * extends nothing and carries no table or column annotations, unlike the ActiveAndroid classes
 * beside it, so nothing in this class stores or loads it and any mapping is done by its callers.
 * Every field except flag is a String and starts as null. flag is an int and starts at 0, so an
 * unset flag cannot be told apart from an explicit 0.
 */
package com.selnotro.cube.example.db.domain;

public class MesHistory {

    /**
     * Named with a leading underscore and in upper case, so its accessors are get_ID and set_ID
     * rather than the usual bean spelling; anything matching properties by name has to use that
     * exact form.
     */
    private String _ID;
    private String command;
    private String content;
    private String selfUin;
    private String senderNickName;
    private String msgType;
    private String subType;
    private String senderAccount;
    private String senderNameAndMe;
    private String mestime;
    private String msgBodyType;
    private String msgBody;
    private String olPicParam;
    private String isLocal;
    private String apikey;
    private int flag;
    private String title;
    private String url;
    private String packetId;
    
    public String get_ID() {
        return _ID;
    }
    /**
     * Stores the value as given, with no check; null and empty strings are accepted, as in every
     * setter of this class.
     */
    public void set_ID(String _id) {
        _ID = _id;
    }
    
    public String getCommand() {
        return command;
    }
    public void setCommand(String command) {
        this.command = command;
    }
    
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    
    public String getSelfUin() {
        return selfUin;
    }
    public void setSelfUin(String selfUin) {
        this.selfUin = selfUin;
    }

    public String getSenderNickName() {
        return senderNickName;
    }
    public void setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
    }

    public String getMsgType() {
        return msgType;
    }
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
    
    public String getSubType() {
        return subType;
    }
    public void setSubType(String subType) {
        this.subType = subType;
    }
    
    public String getSenderAccount() {
        return senderAccount;
    }
    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public String getSenderNameAndMe() {
        return senderNameAndMe;
    }
    public void setSenderNameAndMe(String senderNameAndMe) {
        this.senderNameAndMe = senderNameAndMe;
    }

    public String getMestime() {
        return mestime;
    }
    public void setMestime(String mestime) {
        this.mestime = mestime;
    }

    public String getMsgBodyType() {
        return msgBodyType;
    }
    public void setMsgBodyType(String msgBodyType) {
        this.msgBodyType = msgBodyType;
    }
    
    public String getMsgBody() {
        return msgBody;
    }
    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }
    
    public String getOlPicParam() {
        return olPicParam;
    }
    public void setOlPicParam(String olPicParam) {
        this.olPicParam = olPicParam;
    }
    
    /**
     * isLocal is kept as text, not a boolean, so its meaning rests entirely on whatever string the
     * caller stores; compare it with equals, not ==.
     */
    public String getIsLocal() {
        return isLocal;
    }
    public void setIsLocal(String isLocal) {
        this.isLocal = isLocal;
    }

    public String getApikey() {
        return apikey;
    }
    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public int getFlag() {
        return flag;
    }
    /**
     * Any int is accepted, including negative values; this class attaches no meaning to particular
     * values.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }
    
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getPacketId() {
        return packetId;
    }
    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }
}
