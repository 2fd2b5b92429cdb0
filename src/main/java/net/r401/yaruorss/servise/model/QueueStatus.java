/*
 * Statuses for queued jobs, each with a fixed int code: positive for progress states, negative for
 * the ERROR_ entries, 100 to 102 for PROC_ phases and 0 for NULL.
 */
package net.r401.yaruorss.servise.model;

public enum QueueStatus {

    SUCCESS     (1),
    FAILED      (2),
    CANCELED    (3),
    DOWNLOADING (4),
    CHECKING    (5),
    WAITING     (9),

    ERROR_NO_LOGIN (-11),

    ERROR_NO_ITEM (-12),
    ERROR_NO_LINE (-13),
    ERROR_PROGRAM (-100),

    PROC_START  (100),
    PROC_REMAIN (101),
    PROC_END    (102),
    NULL        (0);

    public final int code;
    QueueStatus(final int value) { code = value; }

}
