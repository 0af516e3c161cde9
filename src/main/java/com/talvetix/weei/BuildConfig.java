package com.talvetix.weei;

public final class BuildConfig {
}
