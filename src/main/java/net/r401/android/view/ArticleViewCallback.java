package net.r401.android.view;

/**
 * 記事表示の通知定義.
 */
public interface ArticleViewCallback {
}
