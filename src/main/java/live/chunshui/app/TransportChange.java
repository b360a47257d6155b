package live.chunshui.app;

/**
 * 默认网络回调去重: 同一条网络且传输位图没变的重复回调返回 false, 其余为 true.
 */
public final class TransportChange {

    private boolean seen;
    private long lastNetwork;
    private int lastTransports;

    public synchronized boolean observe(long networkHandle, int transportBits) {
        if (seen && networkHandle == lastNetwork && transportBits == lastTransports) return false;
        seen = true;
        lastNetwork = networkHandle;
        lastTransports = transportBits;
        return true;
    }
}
