package com.talrivel.addthingsservice.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/*
 * The heartbeats collected for the backend, at most cap of them: the oldest go first.
 */
public class BeaconCollection {
    public static final int DEFAULT_CAP = 1000;

    private static BeaconCollection instance;

    private final Deque<BeaconData> heartbeats = new ArrayDeque<>();
    private int cap = DEFAULT_CAP;

    public static synchronized BeaconCollection getInstance() {
        if (instance == null) {
            instance = new BeaconCollection();
        }
        return instance;
    }

    public synchronized void setCap(int cap) {
        this.cap = cap;
        trim();
    }

    public synchronized void add(BeaconData heartbeat) {
        heartbeats.addLast(heartbeat);
        trim();
    }

    /* Takes all heartbeats out, oldest first, for the sender. */
    public synchronized List<BeaconData> takeAll() {
        List<BeaconData> all = new ArrayList<>(heartbeats);
        heartbeats.clear();
        return all;
    }

    private void trim() {
        while (heartbeats.size() > Math.max(cap, 0)) {
            heartbeats.removeFirst();
        }
    }
}
