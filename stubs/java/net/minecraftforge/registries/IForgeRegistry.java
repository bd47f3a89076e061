// Stand-in of the game for this project: not the real game code.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Values registered under unique names. */
public class IForgeRegistry<V> {
	private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
	private final Map<V, ResourceLocation> keyOf = new LinkedHashMap<>();

	public void register(ResourceLocation key, V value) {
		if (this.byKey.containsKey(key) || this.keyOf.containsKey(value)) {
			throw new IllegalStateException("Already registered: " + key);
		}

		this.byKey.put(key, value);
		this.keyOf.put(value, key);
	}

	@Nullable
	public ResourceLocation getKey(V value) {
		return this.keyOf.get(value);
	}
}
