/*
 * Holds a device's policy settings and a new password as public fields, and saves some of them to
 * the app's private "config" preferences file. saveDeviceInfo writes the fields under its own key
 * names, and getDevicepw reads the password back from the same file. Both methods must keep using
 * that file name and the "resetedPassword" key to stay in step.
 */
package com.selnotro.cube;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceInfo {
    public String os;    //类型 android ios

    public String version; // 版本 1.0.1

    public String deviceId; // 设备id

    public boolean cameraEnabled; //阻止相机使用

    public int maximumFailedPasswordsForWipe; //尝试密码次数 0 表示不检查

    public long maximumTimeToLock; // 设备在多长时间后自动锁定 0表示不锁定

    public String PasswordExpiration; // 密码过期周期 0：默认不失效

    public int passwordMaximumLength; //密码最大长度0表示无限制

    public int passwordMinimumLength; //密码最小长度

    public int passwordQuality; //密码复杂度0:none 1:句式; 2:字母和数子; 3:复杂字母数字

    public boolean storageEncryption;//存储加密

    public String resetedPassword; //设定的新密码

    public static void saveDeviceInfo(Context context ,DeviceInfo di){
        SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Each key gets its own editor and a synchronous commit, so the values are written to disk
        // one at a time rather than as one batch.
        settings.edit().putBoolean("cameraEnabled",di.cameraEnabled).commit();
        settings.edit().putInt("timesForWrongPasswordInput",di.maximumFailedPasswordsForWipe).commit();
        settings.edit().putLong("maxTimeForLock",di.maximumTimeToLock).commit();
        settings.edit().putString("passwordExpiration",di.PasswordExpiration).commit();
        settings.edit().putInt("maxLengthOfPassword",di.passwordMaximumLength).commit();
        settings.edit().putInt("passwordQuality",di.passwordQuality).commit();
        settings.edit().putString("resetedPassword",di.resetedPassword).commit();
    }

    public static String getDevicepw(Context context){
        SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Returns an empty string when no password has been saved yet.
        return settings.getString("resetedPassword","");
    }
}
