/*
 * Holds the app's custom permission name as a string constant.
 */
package me.ixdavio.iqtest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "me.ixdavio.iqtest.permission.C2D_MESSAGE";
    }
}
