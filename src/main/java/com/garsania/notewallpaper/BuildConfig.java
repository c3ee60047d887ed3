package com.garsania.notewallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
