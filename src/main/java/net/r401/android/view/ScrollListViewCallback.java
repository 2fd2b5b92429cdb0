/*
 * Empty interface; ScrollListView holds an instance and casts it to IndexFragment.
 */
package net.r401.android.view;

public interface ScrollListViewCallback {
}
