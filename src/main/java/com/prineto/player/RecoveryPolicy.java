/*
 * Hands out at most three reconnection delays (1s, 3s, 8s), then -1 to mean give up. The attempt
 * count returns to zero once playback has stayed ready for at least 60 seconds, checked when
 * buffering starts or the next delay is requested.
 */
package com.prineto.player;

/** Bounded reconnection delays with a 60s stable-play reset. **/
final class RecoveryPolicy
{
    private static final long[] DELAYS = {1000, 3000, 8000};
    private int attempts;
    private long readySince = -1;

    void reset()
    {
        attempts = 0;
        readySince = -1;
    }
    void onReady(long now)
    {
        if (readySince < 0) readySince = now;
    }
    void onBuffering(long now)
    {
        replenish(now);
        readySince = -1;
    }
    private void replenish(long now)
    {
        if (readySince >= 0 && now - readySince >= 60000) attempts = 0;
    }
    long nextDelayMs(long now)
    {
        replenish(now);
        readySince = -1;
        // Clearing readySince first means a new stable period must begin with the next onReady
        // call.
        return attempts < DELAYS.length ? DELAYS[attempts++] : -1;
    }
    int attempts() { return attempts; }
}
