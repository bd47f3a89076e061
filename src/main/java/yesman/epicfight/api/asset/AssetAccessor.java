package yesman.epicfight.api.asset;

/** Reaches a loaded asset. */
@FunctionalInterface
public interface AssetAccessor<T> {
	T get();
}
