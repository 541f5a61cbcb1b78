/*
 * Smack listener for presence packets. It turns a contact's availability into a status value and
 * stores it in a static map shared by every instance. It also updates the matching user model when
 * one exists and broadcasts the bare jid so screens can refresh.
 */
package com.selnotro.push.client;

import android.content.Intent;

import com.selnotro.push.model.IMModelManager;
import com.selnotro.push.model.UserModel;
import com.selnotro.push.model.UserStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 好友上下线: 记录状态并通知界面刷新。
 */
public class PresencePacketListener implements PacketListener {

	/** 好友的在线状态(jid → UserStatus) */
	public static Map<String, Integer> stateMap = new ConcurrentHashMap<String, Integer>();

	private final XmppManager xmppManager;

	public PresencePacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public static String parseBareAddress(String address) {
		// Drops the resource part, so all of one contact's sessions share one key.
		return StringUtils.parseBareAddress(address);
	}

	@Override
	public void processPacket(Packet packet) {
		Presence presence = (Presence) packet;
		String jid = parseBareAddress(presence.getFrom());
		// A null bare address ends processing with nothing recorded or broadcast.
		if (jid == null) {
			return;
		}
		int state;
		if (presence.getType() == Presence.Type.available) {
			Presence.Mode mode = presence.getMode();
			// Away and extended away both map to away, do-not-disturb maps to busy, and any other
			// available mode, including none, maps to online.
			if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
				state = UserStatus.USER_STATE_AWAY;
			} else if (mode == Presence.Mode.dnd) {
				state = UserStatus.USER_STATE_BUSY;
			} else {
				state = UserStatus.USER_STATE_ONLINE;
			}
		} else if (presence.getType() == Presence.Type.unavailable) {
			state = UserStatus.USER_STATE_OFFLINE;
		} else {
			return; // 订阅类的presence不改变状态
		}
		stateMap.put(jid, state);
		UserModel user = IMModelManager.instance().getUserModel(jid);
		if (user != null) {
			user.setStatus(state);
		}
		// Sent through the manager's context, and only after a state change has been recorded.
		Intent intent = new Intent("amp_push.model.change");
		intent.putExtra("jid", jid);
		xmppManager.getContext().sendBroadcast(intent);
	}

}
