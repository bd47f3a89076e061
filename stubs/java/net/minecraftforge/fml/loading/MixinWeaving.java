// Stand-in of the mod loader for this project: not the real loader code.
package net.minecraftforge.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The loader's weaving of the mod's mixins, done plainly: the accessor and invoker mixins are implemented by
 * the host classes themselves, and a target method calls {@link #atHead} for its {@code @Inject(at = HEAD)}
 * handlers, which are found here from the mixin config the mod's manifest names.
 */
public final class MixinWeaving {
	/** The mixin config the mod's manifest lists under MixinConfigs. */
	private static final String CONFIG = "epicfight.mixins.json";
	/** The mixins of each target, read once: the config and the class files do not change while running. */
	private static final Map<Class<?>, List<Class<?>>> MIXINS = new ConcurrentHashMap<>();

	private MixinWeaving() {
	}

	/**
	 * Runs the HEAD handlers injected into {@code target.method} with a cancellable callback and returns it;
	 * a handler that set a return value has cancelled it.
	 */
	public static <R> CallbackInfoReturnable<R> atHead(Class<?> target, String method) {
		CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, true);

		try {
			List<Class<?>> mixins = MIXINS.get(target);

			if (mixins == null) {
				mixins = mixinsOf(target);
				MIXINS.put(target, mixins);
			}

			for (Class<?> mixin : mixins) {
				for (Method handler : mixin.getDeclaredMethods()) {
					Inject inject = handler.getAnnotation(Inject.class);

					if (inject != null && Arrays.asList(inject.method()).contains(method) && inject.at().length > 0 && "HEAD".equals(inject.at()[0].value())) {
						handler.setAccessible(true);
						var constructor = mixin.getDeclaredConstructor();
						constructor.setAccessible(true);
						handler.invoke(constructor.newInstance(), callback);

						if (callback.isCancelled()) {
							return callback;
						}
					}
				}
			}
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException("Mixin handler for " + target.getName() + "." + method + " failed", e);
		}

		return callback;
	}

	/** The classes the config lists whose {@code @Mixin} names the target. */
	private static List<Class<?>> mixinsOf(Class<?> target) throws IOException, ClassNotFoundException {
		List<Class<?>> mixins = new ArrayList<>();
		ClassLoader loader = MixinWeaving.class.getClassLoader();
		JsonObject config;

		try (InputStream stream = loader.getResourceAsStream(CONFIG)) {
			if (stream == null) {
				return mixins;
			}

			config = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		}

		String pkg = config.get("package").getAsString();

		for (String side : new String[] { "mixins", "client" }) {
			if (!config.has(side)) {
				continue;
			}

			for (JsonElement name : config.getAsJsonArray(side)) {
				String className = pkg + "." + name.getAsString();

				if (targetsOf(loader, className).contains(Type.getInternalName(target))) {
					mixins.add(Class.forName(className, true, loader));
				}
			}
		}

		return mixins;
	}

	/** The internal names in the class's {@code @Mixin} value, read from its class file. */
	private static List<String> targetsOf(ClassLoader loader, String className) throws IOException {
		List<String> targets = new ArrayList<>();

		try (InputStream stream = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
			if (stream == null) {
				throw new IOException("Mixin class not found: " + className);
			}

			new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(descriptor)) {
						return null;
					}

					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override
						public AnnotationVisitor visitArray(String name) {
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override
								public void visit(String unused, Object value) {
									if ("value".equals(name) && value instanceof Type type) {
										targets.add(type.getInternalName());
									}
								}
							};
						}
					};
				}
			}, ClassReader.SKIP_CODE);
		}

		return targets;
	}
}
