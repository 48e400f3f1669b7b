/*
 * Holds threshold settings for one trackId. The no-argument constructor starts with trackId 0 and
 * all four thresholds at -1. The other constructor stores its arguments unchecked, so passing 0
 * sets a threshold of 0 instead of leaving it below zero.
 */
package mcv.facepass.types;

///< TrackId针对检测质量设置
public class FacePassTrackOptions {
    public long trackId;                   ///< trackId
    public float searchThreshold;       ///< 认证阈值，<0时表示不设置
    public float livenessThreshold;     ///< 活体阈值，<0时表示不设置
    public float livenessGaThreshold;  ///< neargroup阈值，<0时表示不设置
    public float smallSearchThreshold; ///< 小库阈值，<0时表示不设置

    public FacePassTrackOptions() {
        this.trackId = 0;
        this.searchThreshold = -1;
        this.livenessThreshold = -1;
        this.livenessGaThreshold = -1;
        this.smallSearchThreshold = -1;
    }

    public FacePassTrackOptions(long trackId, float searchThreshold, float livenessThreshold,
                                float livenessGaThreshold, float smallSearchThreshold) {
        this.trackId = trackId;
        this.searchThreshold = searchThreshold;
        this.livenessThreshold = livenessThreshold;
        this.livenessGaThreshold = livenessGaThreshold;
        this.smallSearchThreshold = smallSearchThreshold;
    }
}
