package segment;

// One encrypted segment of a transfer, as it is uploaded.
public final class Segment {
    public final byte[] data;

    public Segment(byte[] data) {
        this.data = data;
    }
}
