/*
 * Shared timing data for one transaction step: seek offset in milliseconds, start time and
 * duration.
 */
package com.dalredor.exoplayer;

public class AudioItem {
    long seekMs;
    double startTime;
    double duration;
}
