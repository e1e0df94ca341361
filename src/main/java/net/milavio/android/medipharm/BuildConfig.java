package net.milavio.android.medipharm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
