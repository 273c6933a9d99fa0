package com.prineto.player;

/**
 * Runnable that forwards the captured activity, two strings, a flag and an int to the MainActivity
 * status method when run.
 */
public final class StatusUpdate implements Runnable
{
    private final MainActivity activity;
    private final String text;
    private final boolean enabled;
    private final String detail;
    private final int progressVisibility;

    /**
     * Built on a background thread and run on the UI thread, because showStatus changes views.
     */
    public StatusUpdate(MainActivity activity, String text, boolean enabled, String detail, int progressVisibility)
    {
        this.activity = activity;
        this.text = text;
        this.enabled = enabled;
        this.detail = detail;
        this.progressVisibility = progressVisibility;
    }

    @Override
    public void run()
    {
        // Argument order must match the target method's parameters exactly.
        activity.showStatus(text, enabled, detail, progressVisibility);
    }
}
