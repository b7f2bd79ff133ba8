/*
 * Declares one permission name string as a constant, relative to the package.
 */
package com.dranenix.dreamapp_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
