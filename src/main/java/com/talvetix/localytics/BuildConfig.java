package com.talvetix.localytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
