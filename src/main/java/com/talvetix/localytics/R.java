package com.talvetix.localytics;

public final class R {
}
