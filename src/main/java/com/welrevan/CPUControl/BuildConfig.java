package com.welrevan.CPUControl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
