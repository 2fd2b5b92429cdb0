/*
 * Builds an ACTION_SENDTO mail intent for user support. The caller sets recipient, subject and
 * description, then createSupportIntent adds a body that appends device, Android release, package,
 * locale, version and signature details taken from Util. The mailto: data limits the target to
 * mail apps, and the recipient travels in the extras.
 */
package net.r401.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * ユーザーサポートメール 文面作成.
 */
public class UserSupportMail {
    /**
     * 本文に入れる説明.
     */
    public String description = "";
    /**
     * 送り先.
     */
    public String recipient;
    /**
     * 件名.
     */
    public String subject;
    /**
     * コンテキスト.
     */
    public final Context context;

    public UserSupportMail(final Context context) {
        this.context = context;
    }

    /**
     * サポートメールインテント出力.
     *
     * @return サポートメール依頼インテント
     */
    public final Intent createSupportIntent() {
        Intent email = new Intent();

        // 準備
        email.setAction(Intent.ACTION_SENDTO);
        // EXTRA_EMAIL expects a String array, so a null recipient still yields a one-element array
        // holding null.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        email.putExtra(Intent.EXTRA_CC, (String[]) null);
        email.putExtra(Intent.EXTRA_BCC, (String[]) null);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);

        // 本文作成
        String appSite;
        StringBuilder body = new StringBuilder();
        // StringBuilder appends a null description as the text null rather than failing.
        body.append("\n").append(description).append("\n\n");

        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        // The country code is lowercased so the locale line reads like ja-jp. An empty country
        // leaves a trailing hyphen.
        String country = loc.getCountry().toLowerCase();
        // This value switches on whether the first signing certificate matches the digest checked
        // in Util.hasValidSignature.
        appSite = Util.hasValidSignature(context) ? "YaruoRSS" : "Amazon";
        body.append(
                String.format(
                        "----\nアプリの実行環境\nDevice: %s %s\nAndroid: %s\nApp: %s\nLocale: %s-%s\nVersion: %s\nBuild:%s\nAppSite:%s\n\n" +
                                "** どんなときに発生したか可能ならご記入ください。 **\n\n" +
                                "----\ndocomo auのメールアドレスをご利用の方は迷惑メールフィルターの設定をご確認ください。\n" +
                                "フィルターで返信メールが届かないことがあります。",
                        Build.MODEL, Build.ID,
                        Build.VERSION.RELEASE,
                        UserSupportMail.getPackageName(context),
                        language, country,
                        Util.getVersionName(context), Util.getVersionCode(context),
                        appSite
                )
        );
        email.putExtra(Intent.EXTRA_TEXT, body.toString());

        // データ設定
        email.setData(Uri.parse("mailto:"));

        return email;
    }

    /**
     * Reads the package's own info and returns its packageName, which is the name that was
     * queried. A NameNotFoundException is rethrown as an unchecked RuntimeException.
     */
    static String getPackageName(final Context context) {

        String packageName;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // 自身のアプリのパッケージ名が取得できない理由はないはずだが・・・
            throw new RuntimeException(e);
        }

        return packageName;
    }
}
