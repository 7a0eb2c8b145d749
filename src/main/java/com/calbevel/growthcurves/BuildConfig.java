package com.calbevel.growthcurves;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
