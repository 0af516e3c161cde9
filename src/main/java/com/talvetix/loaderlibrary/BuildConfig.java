package com.talvetix.loaderlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
