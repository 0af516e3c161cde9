/*
 * Declares a public class named Formats that has no fields or methods.
 */
package com.talvetix.util;

public class Formats {
}
