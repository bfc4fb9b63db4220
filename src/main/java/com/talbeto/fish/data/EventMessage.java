package com.talbeto.fish.data;

/**
 * EventBus message: type 3 is download progress, type 2 a finished download.
 */
public class EventMessage {

    private int type;
    private Object object;

    public EventMessage(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
