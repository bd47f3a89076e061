// Stand-in of the game for this project: not the real game code.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

/** Opens resources from the class path, where each namespace lives under assets/&lt;namespace&gt;/. */
public class ResourceManager {
	public InputStream m_215595_(ResourceLocation location) throws FileNotFoundException {
		String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
		InputStream stream = ResourceManager.class.getClassLoader().getResourceAsStream(path);

		if (stream == null) {
			throw new FileNotFoundException(location.toString());
		}

		return stream;
	}
}
