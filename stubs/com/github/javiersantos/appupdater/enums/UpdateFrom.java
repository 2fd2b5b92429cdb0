// Stand-in for AppUpdater (com.github.javiersantos:AppUpdater), which is not served: where the
// update information comes from. Only the JSON source the app uses is kept.
package com.github.javiersantos.appupdater.enums;

/**
 * Only JSON exists here; the library also has GOOGLE_PLAY, GITHUB, XML and others.
 */
public enum UpdateFrom {
    JSON
}
