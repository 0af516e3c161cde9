package com.talvetix.imagecache;

public final class BuildConfig {
}
