// Stand-in for AppUpdater (com.github.javiersantos:AppUpdater), which is not served: how an
// available update is shown. Only the notification form the app uses is kept.
package com.github.javiersantos.appupdater.enums;

/**
 * Only NOTIFICATION exists here; the library also has DIALOG and SNACKBAR.
 */
public enum Display {
    NOTIFICATION
}
