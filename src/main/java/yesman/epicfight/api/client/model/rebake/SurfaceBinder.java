package yesman.epicfight.api.client.model.rebake;

/**
 * Binds rebaked body vertices to a surface; currently does nothing.
 */
public final class SurfaceBinder {
	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private SurfaceBinder() {}

	/** Currently a no-op. */
	public static void bind(RebakedMesh mesh, RawMesh source) {
	}
}
