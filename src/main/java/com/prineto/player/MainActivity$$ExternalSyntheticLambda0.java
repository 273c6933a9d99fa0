package com.prineto.player;

/**
 * Runnable that forwards the captured activity, two strings, a flag and an int to the MainActivity
 * static method when run.
 */
public final class MainActivity$$ExternalSyntheticLambda0 implements Runnable
{
    public final MainActivity f$0;
    public final String f$1;
    public final boolean f$2;
    public final String f$3;
    public final int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity activity, String text, boolean enabled, String detail, int value)
    {
        this.f$0 = activity;
        this.f$1 = text;
        this.f$2 = enabled;
        this.f$3 = detail;
        this.f$4 = value;
    }

    @Override
    public final void run()
    {
        // Argument order must match the target method's parameters exactly.
        MainActivity.$r8$lambda$nUUzk4d64DhBH08d1Cje5oWYZrA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
