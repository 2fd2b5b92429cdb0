package net.r401.yaruorss.servise.model;

/**
 * Kinds of queued jobs with fixed codes: 1 and 2 for the update checkers, 11 and 12 for downloads,
 * and 0 for NULL.
 */
public enum QueueType {

    UPDATE_CHECKER_MARK (1),
    UPDATE_CHECKER_ALL  (2),

    DOWNLOAD_SINGLE     (11),
    DOWNLOAD_MULTI      (12),

    NULL (0);

    public final int code;
    QueueType(final int value) { code = value; }

}
