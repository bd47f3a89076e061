package yesman.epicfight.client.renderer.patched.layer;

import com.google.common.collect.Sets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.api.client.model.rebake.VanillaPoseSync;
import yesman.epicfight.api.client.model.rebake.WornRebaker;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.main.EpicFightMod;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders a <i>vanilla</i> layer inside the animated entity's own coordinate frame by re-baking its model
 * through {@link WornRebaker} and drawing the re-baked mesh with the entity's armature. Layers that cannot be
 * re-baked are drawn by vanilla inside the synced part space instead.
 *
 * @param <E> vanilla {@link LivingEntity} type
 * @param <T> living entity patch type
 * @param <M> vanilla entity model type
 */
public class SyncedModelLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>> extends PatchedLayer<E, T, M, RenderLayer<E, M>> {
	/** Keys whose current-frame render types couldn't be resolved, recorded once per key. */
	private static final Set<String> QUIET = Sets.newHashSet();

	/** Bake key: the layer instance, plus the worn armor items for armor layers. */
	private static String keyFor(RenderLayer<?, ?> layer, LivingEntity entity) {
		// Identity hash keeps separate bakes for separate instances of the same layer class.
		String base = "layer/" + layer.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(layer));

		// Non-armor layers ignore equipment, so they bake once per layer instance.
		if (!(layer instanceof HumanoidArmorLayer)) {
			return base;
		}

		StringBuilder worn = new StringBuilder(base);

		// Only the four armor slots go into the key, so changing held items never forces a
		// re-bake.
		for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(entity.m_6844_(slot).m_41720_());
			// "-" stands in when the item has no registry key, so every slot still adds one
			// segment.
			worn.append('/').append(id == null ? "-" : id);
		}

		return worn.toString();
	}

	@Override
	protected void renderLayer(T entitypatch, E entityliving, RenderLayer<E, M> vanillaLayer, PoseStack poseStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTicks) {
		// A missing layer draws nothing.
		if (vanillaLayer == null) {
			return;
		}

		String key = keyFor(vanillaLayer, entityliving);

		// Bake the layer at rest, keyed by layer and worn equipment.
		List<WornRebaker.Baked> worn = WornRebaker.bake(
				key,
				entityliving,
				entitypatch.getArmature(),
				(ps, b) -> vanillaLayer.m_6494_(ps, b, 0, entityliving, 0.0F, 0.0F, partialTicks, bob, yRot, xRot));

		// Null means the layer could not be re-baked, so the vanilla fallback below is used.
		if (worn != null) {
			// Replay the layer's real draw this frame to resolve the render type of each baked pass.
			List<RenderType> now = WornRebaker.typesNow(
					key,
					worn,
					(ps, b) -> vanillaLayer.m_6494_(ps, b, packedLight, entityliving, 0.0F, 0.0F, partialTicks, bob, yRot, xRot));

			// When this frame's types cannot be resolved, nothing is drawn for this layer this
			// frame.
			if (now == null) {
				// Set.add is true only on the first failure for a key.
				if (QUIET.add(key)) {
					StringBuilder equipped = new StringBuilder();

					for (EquipmentSlot slot : EquipmentSlot.values()) {
						equipped.append(equipped.length() == 0 ? "" : ", ").append(slot.m_20751_()).append('=').append(ForgeRegistries.ITEMS.getKey(entityliving.m_6844_(slot).m_41720_()));
					}

					EpicFightMod.LOGGER.warn("Could not resolve this frame's render types of re-baked layer {} (worn: {}); it is not drawn", key, equipped);
				}

				return;
			}

			// Replay worn passes.
			for (int i = 0; i < worn.size(); i++) {
				WornRebaker.Baked pass = worn.get(i);
				pass.mesh().initialize();
				// now.get(i) pairs each baked pass with its type by index; a list shorter than
				// worn throws IndexOutOfBoundsException.
				pass.mesh().draw(poseStack, buffer, now.get(i), packedLight, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, entitypatch.getArmature(), poses);
			}

			// Returning here keeps the layer from also being drawn by the fallback.
			return;
		}

		// Fallback: draw the vanilla layer in the synced part space
		poseStack.m_85836_();
		// Pushed after the stack push so that the pop below discards the part space as well.
		VanillaPoseSync.pushPartSpace(poseStack);

		try {
			// Exceptions are caught so that the pop below still runs and the pose stack stays
			// balanced.
			vanillaLayer.m_6494_(poseStack, buffer, packedLight, entityliving, 0.0F, 0.0F, partialTicks, bob, yRot, xRot);
		} catch (Exception e) {
			EpicFightMod.LOGGER.debug("A render layer failed to draw: {}", e.toString());
		}

		poseStack.m_85849_();
	}
}
