package jaldevan.pl.npf.pal.models;

/**
 * A class for data from track 1, track 2 and track 3
 * @param track1 data from track 1
 * @param track2 data from track 2
 * @param track3 data from track 3
 * @param resultCode query magcard track related error code
 * */
public class TrackData {

    private final String track1;
    private final String track2;
    private final String track3;
    private final int resultCode;

    public TrackData(String track1, String track2, String track3, int resultCode) {
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.resultCode = resultCode;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    public int getResultCode() {
        return resultCode;
    }

}
