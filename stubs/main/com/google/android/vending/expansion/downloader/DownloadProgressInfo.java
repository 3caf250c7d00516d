/*
 * Stand-in for DownloadProgressInfo of Google Play's expansion-file downloader library (not
 * served here); this is not that library's code. Sizes are in bytes, the time in milliseconds.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Unlike the library's class, this one is not Parcelable.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
