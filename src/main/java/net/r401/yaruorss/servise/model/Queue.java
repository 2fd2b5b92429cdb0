/*
 * Holds one queued job. The defaults are id 0, the current time, NULL type, WAITING status and
 * empty strings; the three-argument constructor fills in name, type and listKey.
 */
package net.r401.yaruorss.servise.model;

public class Queue {

    /**
     * BaseIntentService treats id 0 as no row and skips the work.
     */
    public int id = 0;
    public long date = System.currentTimeMillis();
    public String name = "";
    public QueueType type = QueueType.NULL;
    public QueueStatus status = QueueStatus.WAITING;
    public String detail = "";
    public String message = "";
    public String extra = "";
    public String note = "";
    public String listKey = "";

    public Queue() {
    }

    public Queue(String name, QueueType type, String listKey) {
        this.name = name;
        this.type = type;
        this.status = QueueStatus.WAITING;
        this.detail = "";
        this.message = "";
        this.extra = "";
        this.note = "";
        this.listKey = listKey;
    }

}
