package net.sf.drarazo.hotspotlogin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
