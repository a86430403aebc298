// Stand-in for the PAX device SDK: the tracks read from a swiped card; resultCode has bit 0/1/2 set for each track read.
package com.pax.dal.entity;

public class TrackData {
    private final String track1, track2, track3;
    private final int resultCode;

    public TrackData(String track1, String track2, String track3, int resultCode) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.resultCode = resultCode;
    }

    public String getTrack1() { return track1; }
    public String getTrack2() { return track2; }
    public String getTrack3() { return track3; }
    public int getResultCode() { return resultCode; }
}
