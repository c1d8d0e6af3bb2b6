/*
 * Turns the app's own signing certificate into a text key: the SHA digest of the first listed
 * signature, Base64 encoded. It returns null if the package lookup or the digest algorithm fails,
 * or if no signature is listed.
 */
package com.fenvaVio.earthofProtector.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashKeyUtils {
    public static String getHashKey(Context context) {
        String hashKey = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (int i = 0, len = info.signatures.length; i < len; i++) {
                Signature sig = info.signatures[i];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(sig.toByteArray());
                // Base64.DEFAULT ends the output with a newline, and that newline is part of the
                // key.
                hashKey = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                break;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }

        return hashKey;
    }
}
