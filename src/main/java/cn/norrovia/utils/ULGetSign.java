/*
 * Lists a lower-case hex digest of each signing certificate of the app, using the digest algorithm
 * the caller names.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取应用签名摘要
 */
public class ULGetSign {
    /**
     * @param algorithm 摘要算法, 如"MD5"
     * @return 每个签名证书的十六进制摘要
     */
    public static List<String> getSignInfo(Context context, String algorithm) {
        List<String> result = new ArrayList<String>();
        try {
            // An unknown package or algorithm name throws, is caught below, and the list built so
            // far is returned, possibly empty.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                return result;
            }
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance(algorithm).digest(signature.toByteArray())) {
                    // %02x keeps leading zeros, so byte 0x0a becomes "0a" and each digest gives
                    // exactly two characters per byte.
                    hex.append(String.format("%02x", b));
                }
                result.add(hex.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
