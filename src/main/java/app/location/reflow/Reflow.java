package app.location.reflow;

/** One named reflow: takes records, uploads them, hears of network changes. */
public interface Reflow {
    enum UploadTrigger { TIMER, NETWORK, BUFFER }

    void write(String data);

    /** Uploads after delay ms; BUFFER (a caller's force) lifts the once/day/month limits of files. */
    void upload(UploadTrigger trigger, long delay);

    void onNetworkChanged(NetworkUtil.NetworkState state);
}
