/*
 * Holds one chat line's text, whether the user sent it, its id, a timestamp and a delivery status;
 * only time and status can change after construction.
 */
package com.fensavel.gael_clientes;

/**
 * One chat line. The text starts with its type ("T" text, "G" location); time is in
 * milliseconds; status 1 is sending, 2 delivered, 255 failed.
 */
public class ChatMessage {
    private String text;
    private boolean mine;
    private String id;
    /**
     * Creation time by default; setTime replaces it.
     */
    private long time = System.currentTimeMillis();
    /**
     * Starts at 0, none of the listed states, until setStatus is called.
     */
    private long status = 0;

    public ChatMessage(String text, boolean mine, String id) {
        this.text = text;
        this.mine = mine;
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public boolean isMine() {
        return mine;
    }

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }
}
