/*
 * Holds the name of the custom ACCESS_DATA permission for use in code.
 */
package de.fentaro.gww.widget;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DATA = "de.fentaro.gww.permission.ACCESS_DATA";
    }

}
