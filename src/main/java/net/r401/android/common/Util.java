/*
 * Static helpers that read the app's own package metadata, string resources and network state, and
 * check whether the first signing certificate's SHA-256 digest, Base64-encoded, equals a fixed
 * value. The package lookups turn a missing own package into an unchecked RuntimeException instead
 * of a checked exception.
 */
package net.r401.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ユーティリティクラス（どこからでも呼べる静的メソッドを集めたクラス）
 */
public final class Util {

    /**
     * 文字列リソース参照.
     *
     * @param resName リソース名
     * @return 文字列、またはコンテキストがなければ空文字
     */
    public static String getStringByName(final Context context, final String resName) {
        if (context == null) {
            return "";
        }
        // The name is resolved to an id at runtime. An unknown name gives id 0, and getString then
        // throws Resources.NotFoundException.
        return context.getString(
                context.getResources().getIdentifier(resName, "string", context.getPackageName()));
    }

    /**
     * バージョンコード.
     *
     * @return バージョンコード
     */
    public static int getVersionCode(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Reads the int versionCode field; the activity list requested with GET_ACTIVITIES is
            // not used here.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 自身のアプリのパッケージ名が取得できない理由はないはずだが・・・
            throw new RuntimeException(e);
        }
    }

    /**
     * バージョン名.
     *
     * @return バージョン名
     */
    public static String getVersionName(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 自身のアプリのパッケージ名が取得できない理由はないはずだが・・・
            throw new RuntimeException(e);
        }
    }

    /**
     * ネットワーク状態確認.
     *
     * @return 接続されていたらtrue
     */
    public static Boolean isNetworkConnected(Context context) {
        // Any non-null active network counts as connected. The returned Boolean is boxed but never
        // null.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //noinspection ConstantConditions
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * 署名確認.
     */
    public static boolean hasValidSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signer is checked. An empty signature array, a missing package or an
            // unavailable digest all fall through to false.
            if (pi.signatures.length > 0) {
                Signature sig = pi.signatures[0];
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(sig.toByteArray());
                // Base64.DEFAULT appends a newline, which is why the expected string ends with
                // one.
                return TextUtils.equals(
                        Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT),
                        "r81AUBh8ToyevEpYawcGSLUVxf7k3zB4jJB+ajHA+nA=\n");
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }
}
