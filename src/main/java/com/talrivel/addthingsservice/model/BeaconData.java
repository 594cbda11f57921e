package com.talrivel.addthingsservice.model;

/*
 * One beacon heartbeat, turned into JSON with Gson for the page and the backend.
 * The phone's position is left out (null) when it isn't known.
 */
public class BeaconData {
    public String address;
    public int minor;
    public int major;
    public int rssi;
    public long timestamp;
    public Double latitude;
    public Double longitude;

    public BeaconData(String address, int minor, int major, int rssi, long timestamp, Double latitude, Double longitude) {
        this.address = address;
        this.minor = minor;
        this.major = major;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
