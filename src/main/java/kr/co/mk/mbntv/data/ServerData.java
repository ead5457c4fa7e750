package kr.co.mk.mbntv.data;

/**
 * Raw response text and the time it was saved; a time of 0 marks a fresh network response.
 */
public class ServerData {

    private String source;
    private long time;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
