/*
 * Holds the full names of permissions defined by this app; each name starts with the application
 * id.
 */
package app;

/**
 * Additional permission names of this app.
 * 
 */
public final class Manifest {

	public static final class permission {

		public static final String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST = "com.freeradioNigeria.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";

		public static final String C2D_MESSAGE = "com.freeradioNigeria.permission.C2D_MESSAGE";

	}

}
