/*
 * Persists the inherited user model in the ActiveAndroid table CollectedFriends, adding no fields
 * or behaviour of its own.
 */
package com.selnotro.cube.chat.collected;

import android.content.Context;

import com.activeandroid.annotation.Table;
import com.selnotro.push.model.UserModel;

@Table(name = "CollectedFriends")
public class CollectedFriends extends UserModel {

	public CollectedFriends(Context ctx) {
		super(ctx);
	}

}
