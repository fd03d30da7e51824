// Stand-in for the vendor's ad service (vn.garrifen.ktv.ads), which is outside this program.
// It shows no ad: every request is only noted, and the "showing" answers stay false.
package vn.garrifen.ktv.ads;

public final class AdsManager {
    public static final AdsManager instance = new AdsManager();

    private long adSingMs;
    private int requests;

    private AdsManager() {
    }

    public static AdsManager getInstance() {
        return instance;
    }

    public static void init() {
    }

    private void request() {
        requests++;
    }

    public void trackAdsCompleted() {
        request();
    }

    public void showInSongBanner(boolean show) {
        request();
    }

    public void showScoringAds(boolean show) {
        request();
    }

    public void showFullScreenAdsWhenUserNotSing() {
        request();
    }

    public void showScoringWebviewAds() {
        request();
    }

    public void showDefaultScreenAds(boolean show) {
        request();
    }

    /** Adds a sung song's length to the time that ads are counted against. */
    public void increaseAdSingCount(long durationMs) {
        adSingMs += Math.max(0, durationMs);
    }

    public boolean isShowingDefaultScreenAds() {
        return false;
    }

    public boolean isShowingScoringAds() {
        return false;
    }

    public boolean isShowingSingAd() {
        return false;
    }

    public int getRequests() {
        return requests;
    }
}
