/*
 * Caches content on disk as one file per URI, named by the hex SHA-1 digest of the URI, in
 * ua_cache under the files directory. The constructor fixes the path; isCached checks it,
 * readContent loads it, and deleteExpired prunes by age and also empties ua_cache under the cache
 * directory.
 */
package net.r401.android.UserAgent.worker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Cache {
    public final Context context;
    public final File cacheFile;
    public final String hashName;

    public Cache(Context service, String uri) {
        this.context = service;
        byte[] uriBytes = uri.getBytes();
        String fileName = "tmpfile";

        try {
            // The SHA algorithm name gives a 20-byte SHA-1 digest, which becomes a 40-character
            // lowercase hex file name.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(uriBytes);
            byte [] sha1hash = md.digest();
            StringBuilder sb = new StringBuilder();
            for(byte b : sha1hash) {
                int v = (b & 0xff);
                // Values below 16 get a leading zero so each byte yields two hex digits, e.g. 0x0a
                // becomes 0a rather than a.
                if (v < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(v));
            }
            fileName = sb.toString();
        }
        catch(NoSuchAlgorithmException e) {
            // If the digest is unavailable the name stays tmpfile, so every URI maps to the same
            // file.
            e.printStackTrace();
        }
        this.hashName = fileName;

        this.cacheFile = new File(this.getCacheDirectory(), this.hashName);
    }

    public final File getCacheDirectory() {
        File uaCache = new File(this.context.getFilesDir(), "ua_cache");
        if (!uaCache.isDirectory()) {
            // no cache directory found. make it.
            uaCache.mkdir();
        }
        return uaCache;
    }

    public final void deleteExpired(int expire) {
        // The 24L forces long arithmetic so large day counts cannot overflow int; 7 days gives
        // 604,800,000 ms.
        long EXPIRE_LATENCY = expire * 24L * 3600L * 1000L;
        final long now = System.currentTimeMillis();
        File[] caches = this.getCacheDirectory().listFiles();
        if (caches == null) {
            return;
        }
        for (File cache: caches) {
            // A lastModified of 0 means the time could not be read, so such files are kept.
            if (cache.lastModified() != 0 && cache.lastModified() < now - EXPIRE_LATENCY) {
                cache.delete();
            }
        }

        // Clear the ua_cache directory under the cache dir.
        File uaCache = new File(this.context.getCacheDir(), "ua_cache");
        // Every file in this second folder is deleted regardless of age.
        if (!uaCache.isDirectory()) {
            // no cache directory found. make it.
            uaCache.mkdir();
        }
        File[] oldCaches = uaCache.listFiles();
        if (oldCaches != null) {
            for (File cache: oldCaches) {
                cache.delete();
            }
        }
    }

    public final Boolean isCached() {
        if (this.cacheFile.exists()) {
            // An empty file is treated as invalid and deleted, so this check changes the disk.
            if (this.cacheFile.length() == 0) {
                // invalid cache
                this.cacheFile.delete();
                return false;
            }
            return true ;
        } else {
            return false;
        }
    }

    public final String readContent() {
        StringBuilder raw = new StringBuilder();
        String line;
        try {
            FileInputStream fis = new FileInputStream(this.cacheFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            while(true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Each line, the last included, gets a trailing newline, so CRLF endings become LF
                // and a file without a final newline gains one.
                raw.append(line).append("\n");
            }
            reader.close();
        } catch(IOException e) {
            e.printStackTrace();
            // Read errors yield an empty string instead of an exception.
            return "";
        }
        return raw.toString();
    }
}
