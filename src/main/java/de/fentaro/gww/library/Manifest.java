package de.fentaro.gww.library;

/**
 * Holds permission names as constants, laid out like the platform's Manifest.permission.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Access the data provided by the {@link GWWContentProvider}
		 */
		public static final String ACCESS_DATA = "de.fentaro.gww.permission.ACCESS_DATA";
	}

}
