/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.galmebex.metropolis.traffic.taipei;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galmebex.metropolis.traffic.taipei.permission.C2D_MESSAGE";
    }
}
