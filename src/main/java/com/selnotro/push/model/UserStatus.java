/*
 * Integer presence codes used by UserModel; IMModelManager sorting treats every code other than
 * offline (0) as online.
 */
package com.selnotro.push.model;

public class UserStatus {
    /**
     * Status offline.
     */
    public static final int USER_STATE_OFFLINE = 0;

    /**
     * Status online.
     */
    public static final int USER_STATE_ONLINE = 1;

    /**
     * Status away.
     */
    public static final int USER_STATE_AWAY = 2;
    
    /**
     * Status busy.
     */
    public static final int USER_STATE_BUSY = 3;
}
