package com.talrivel.addthingsservice.model;

/*
 * Why and when the service started, for the backend.
 */
public class StartEventData {

    public enum StartTrigger {
        WITH_ACTIVITY, USER_EXPLICIT
    }

    public StartTrigger trigger;
    public String userId;
    public long time;

    public StartEventData(StartTrigger trigger, String userId, long time) {
        this.trigger = trigger;
        this.userId = userId;
        this.time = time;
    }
}
