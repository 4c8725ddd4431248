package org.cocos2dx.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permissions, named by the codes native code uses.
 */
public class LLPermHelp {

    // code 0 is the microphone, the only one used
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    public static String androidStringPermCode(int code) {
        return PERMISSIONS[code];
    }

    public static boolean isPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
