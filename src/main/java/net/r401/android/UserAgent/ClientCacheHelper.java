/*
 * Builds an OkHttp disk cache in an ok_cache folder under the app's cache directory.
 */
package net.r401.android.UserAgent;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;

public class ClientCacheHelper {

    public static Cache getCache(Context context) {
        File httpCacheDir = new File(context.getCacheDir().getPath() + "/ok_cache");
        // That is 20,971,520 bytes, the cap OkHttp keeps the cache under.
        long httpCacheSize = 20 * 1024 * 1024;  // 20 MiB
        return new Cache(httpCacheDir, httpCacheSize);
    }
}
