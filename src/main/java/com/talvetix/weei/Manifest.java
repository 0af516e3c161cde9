/*
 * Declares a final Manifest class that holds an empty nested permission class.
 */
package com.talvetix.weei;

public final class Manifest {
	public final static class permission {
	}
}
