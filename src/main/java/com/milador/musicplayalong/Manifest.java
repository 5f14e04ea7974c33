package com.milador.musicplayalong;

/**
 * Manifest of the project. <br/>
 * Provides convenient access to related parts in the {@code AndroidManifest.xml}.
 */
public final class Manifest {
	public static final class permission {
		/**
		 * A compile-time constant expression, so the concatenation is folded into one string.
		 */
		public static final String C2D_MESSAGE = "com.milador.musicplayalong.permission"
		+ (".C2D_" + "MESSAGE");
	}

}
