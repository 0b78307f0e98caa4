package com.fd.bpbtj;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
