/*
 * Never changes after construction; the one-argument constructor leaves data null, so getData
 * returns null for events posted with only a code.
 */
package com.milador.musicplayalong.common.eventbus;

/**
 * An event posted through EventBusUtil: a MyEventCode value and optional data.
 */
public class MessageEvent<T> {
    private int code;
    private T data;

    public MessageEvent(int code) {
        this.code = code;
    }

    public MessageEvent(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
