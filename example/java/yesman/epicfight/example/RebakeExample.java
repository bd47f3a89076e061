/*
 * Builds one scene: registered armor items, a wide player in iron armor with a crown helmet, a
 * slim player in a dyed tabard, a renderer setup for each arm shape, and a rest pose and a
 * bent-arm pose. It then runs jobs J1 to J8 in order and prints each result. Meshes baked in J1
 * are reused later: the chest and crown meshes in J6, and the tabard mesh for its tinted and
 * restricted passes. J4 and J8 pose the wide player model from the armature through
 * VanillaPoseSync, and ArmorRebaker's cache is read in J1 and cleared only at the very end.
 */
package yesman.epicfight.example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.rebake.ArmorRebaker;
import yesman.epicfight.api.client.model.rebake.CapturingVertexConsumer;
import yesman.epicfight.api.client.model.rebake.LayerAttachment;
import yesman.epicfight.api.client.model.rebake.ModelRebaker;
import yesman.epicfight.api.client.model.rebake.OffscreenCapture;
import yesman.epicfight.api.client.model.rebake.RawMesh;
import yesman.epicfight.api.client.model.rebake.RebakedMesh;
import yesman.epicfight.api.client.model.rebake.VanillaPoseSync;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.SyncedModelLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The start: does the host's part (the client, items, a wide and a slim player wearing armor, their
 * renderers with an armor layer and third-party-style layers), then calls each job as the game and the
 * mod's renderer would, and prints what came back.
 */
public final class RebakeExample {
	/**
	 * Packed light handed unchanged to every layer call, draw and attachment in this example.
	 */
	private static final int LIGHT = 0xF000F0;

	/**
	 * Never instantiated; only the static members and nested classes are used.
	 */
	private RebakeExample() {
	}

	/** A player renderer as the game sets one up: the player model, the armor layer, the extra layers. */
	public static final class PlayerSetup {
		public final HumanoidModel<AbstractClientPlayer> model;
		/**
		 * Same mesh call as the player model, with 0.5 and 1.0 in place of the player's 0.0, and
		 * 32 in place of 64; neither armor model takes the slim flag.
		 */
		public final HumanoidModel<AbstractClientPlayer> innerArmor = new HumanoidModel<>(HumanoidModel.createMesh(0.5F, false, 32));
		public final HumanoidModel<AbstractClientPlayer> outerArmor = new HumanoidModel<>(HumanoidModel.createMesh(1.0F, false, 32));
		public final LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> renderer;
		public final HumanoidArmorLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>> armorLayer;
		public final PadLayer pad;
		public final HaloLayer halo;

		/**
		 * Order matters: the renderer wraps the model, the armor layer and both extra layers take
		 * the renderer as their parent, and registration comes last with a key matching the string
		 * each Scene player is created with.
		 */
		PlayerSetup(boolean slim) {
			this.model = new HumanoidModel<>(HumanoidModel.createMesh(0.0F, slim, 64));
			// An empty anonymous subclass gives a renderer built around this setup's model.
			this.renderer = new LivingEntityRenderer<>(this.model) {
			};
			this.armorLayer = new HumanoidArmorLayer<>(this.renderer, this.innerArmor, this.outerArmor);
			this.pad = new PadLayer(this.renderer);
			this.halo = new HaloLayer(this.renderer);
			Minecraft.m_91087_().m_91290_().registerPlayer(slim ? "slim" : "default", this.renderer);
		}

		/**
		 * Only LEGS gets the inner armor model; HEAD, CHEST and FEET all resolve to the outer one,
		 * so J1 passes outerArmor as the default for three of its four slots.
		 */
		public HumanoidModel<AbstractClientPlayer> defaultArmorModel(EquipmentSlot slot) {
			return slot == EquipmentSlot.LEGS ? this.innerArmor : this.outerArmor;
		}
	}

	/** A third-party-style layer: a pad on the outside of the right forearm, posed from the parent model's arm. */
	public static final class PadLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
		/**
		 * One 1×4×2 box whose corner sits at (-3.5, 5, -1), on a 16×16 texture.
		 */
		private final ModelPart pad = new ModelPart(List.of(new ModelPart.Cube(0, 0, -3.5F, 5.0F, -1.0F, 1, 4, 2, 0.0F, false, 16.0F, 16.0F)), new java.util.HashMap<>());

		PadLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			// Takes f_102811_ of the parent model at call time, so whatever posed that part last
			// decides where the pad lands; J4 runs VanillaPoseSync just before each call for this
			// reason.
			this.pad.m_104315_(this.m_117386_().f_102811_);
			// Writes into the buffer source the caller hands in, so a capturing source such as
			// J4's receives the pad's vertices.
			this.pad.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/pad.png"))), light, OverlayTexture.f_118083_);
		}
	}

	/** A third-party-style layer drawing a small ring over the head straight into the client's own buffers. */
	public static final class HaloLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
		/**
		 * A 6×1×6 ring whose corner sits at (-3, -11, -3), on a 32×32 texture.
		 */
		private final ModelPart ring = new ModelPart(List.of(new ModelPart.Cube(0, 0, -3.0F, -11.0F, -3.0F, 6, 1, 6, 0.0F, false, 32.0F, 32.0F)), new java.util.HashMap<>());

		HaloLayer(RenderLayerParent<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
			this.ring.m_104315_(this.m_117386_().f_102808_);
			// Ignores the buffer argument and fetches the client's own buffer source, so a caller
			// passing its own buffers gets none of these vertices; J4 and J7 count the client's
			// buffers before and after to show where they went.
			MultiBufferSource own = Minecraft.m_91087_().m_91269_().bufferSource();
			this.ring.m_104301_(poseStack, own.m_6299_(RenderType.m_110470_(new ResourceLocation("minecraft", "textures/entity/halo.png"))), light, OverlayTexture.f_118083_);
		}
	}

	/** An item's own armor model that is no humanoid model: a tabard hanging over the chest, drawn vertex by vertex. */
	public static final class TabardModel extends Model {
		/**
		 * One 8×10×1 sheet starting at (-4, 0, -3.5) on a 64×32 texture.
		 */
		private final ModelPart cloth = new ModelPart(List.of(new ModelPart.Cube(0, 0, -4.0F, 0.0F, -3.5F, 8, 10, 1, 0.0F, false, 64.0F, 32.0F)), new java.util.HashMap<>());

		@Override
		public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
			// Passes the caller's colour and alpha straight to the cloth part, so any tint the
			// caller supplies reaches each vertex; J6 reads those tints back from the tabard mesh.
			this.cloth.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
		}
	}

	/** Dyeable leather drawn with its own tabard model. */
	public static final class TabardItem extends ArmorItem implements DyeableLeatherItem {
		public TabardItem() {
			// Armor material given as a lambda returning "leather"; the TabardModel instance is
			// handed to the item as its own model, as crown_helmet is given its CrownModel in
			// Scene.
			super(() -> "leather", EquipmentSlot.CHEST, new TabardModel());
		}
	}

	/** An item's own armor model: the outer armor shape with a plume on the helmet that sways with age. */
	public static final class CrownModel extends HumanoidModel<AbstractClientPlayer> {
		private final ModelPart plume;

		public CrownModel() {
			super(HumanoidModel.createMesh(1.0F, false, 32));
			// A 1×4×1 box taken from texture offset (56, 0) of a 64×32 texture.
			this.plume = new ModelPart(List.of(new ModelPart.Cube(56, 0, -0.5F, -4.0F, -0.5F, 1, 4, 1, 0.0F, false, 64.0F, 32.0F)), new java.util.HashMap<>());
			this.plume.m_233560_(PartPose.m_171419_(0.0F, -9.0F, 0.0F));
			this.plume.m_171322_(this.plume.m_233566_());
			// Attached to f_102808_ under the key "plume", the same key J6 uses with m_171324_ to
			// read the plume's angle back.
			this.f_102808_.f_104213_.put("plume", this.plume);
		}

		@Override
		public void m_6973_(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
			super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// Runs after the parent's setup and sets only the plume's f_104205_ to sin(age × 0.2)
			// × 0.8 radians: age 0 gives 0, age 8 gives sin(1.6) × 0.8 ≈ 0.800, which J6 prints as
			// 45.8 degrees.
			this.plume.f_104205_ = (float) Math.sin(ageInTicks * 0.2F) * 0.8F;
		}
	}

	/**
	 * Registers under the "minecraft" namespace and returns the same instance, so callers keep a
	 * typed reference; Scene casts the result straight back to TabardItem.
	 */
	private static Item register(String name, Item item) {
		ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
		return item;
	}

	/**
	 * Builds the X rotation with JOML from degrees converted to radians, then imports it as an
	 * OpenMatrix4f for use as joint data in a Pose.
	 */
	private static OpenMatrix4f rotationX(float degrees) {
		return OpenMatrix4f.importFromMojangMatrix(new Matrix4f().rotationX((float) Math.toRadians(degrees)));
	}

	/**
	 * Reads indices 0 to 2 as the minimum x, y, z and indices 3 to 5 as the maximum, printed as
	 * one range per axis.
	 */
	private static String bounds(RawMesh mesh) {
		float[] b = mesh.bounds();
		return String.format("x %.3f..%.3f y %.3f..%.3f z %.3f..%.3f", b[0], b[3], b[1], b[4], b[2], b[5]);
	}

	/**
	 * Sums the vertex counts over every builder in the source; callers take the value before and
	 * after a call and subtract, so only that call's vertices are counted.
	 */
	private static int drawn(MultiBufferSource.BufferSource buffers) {
		return buffers.buffers().values().stream().mapToInt(builder -> builder.vertices().size()).sum();
	}

	/** The host's part: the client, the items, a wide and a slim player wearing armor, and the poses used. */
	public static final class Scene {
		public final Item chestplate;
		public final Item leggings;
		public final Item boots;
		public final TabardItem tabard;
		/**
		 * The one CrownModel instance, shared by crownHelmet, the J3 bake and the J6 binding, so
		 * posing it in J6 is what the bound crown mesh draws from.
		 */
		public final CrownModel crownModel = new CrownModel();
		public final Item crownHelmet;
		public final PlayerSetup wideSetup;
		public final PlayerSetup slimSetup;
		/**
		 * "default" and "slim" match the keys PlayerSetup registers its renderers under.
		 */
		public final AbstractClientPlayer wide = new AbstractClientPlayer("default");
		public final AbstractClientPlayer slim = new AbstractClientPlayer("slim");
		public final ItemStack dyed;
		public final Armature armature = Armatures.BIPED.get();
		public final LivingEntityPatch<AbstractClientPlayer> widePatch = new LivingEntityPatch<>(this.wide, this.armature);
		/**
		 * Rest transforms: every joint at its bind pose, because EMPTY_POSE holds no joint data.
		 */
		public final OpenMatrix4f[] rest = this.armature.getPoseAsTransformMatrix(Pose.EMPTY_POSE, false);
		/** The right arm raised 60 degrees and the forearm bent a further 70. */
		public final OpenMatrix4f[] bent;

		/** Sets up the one client; items register once, so there is one scene per run. */
		public Scene() {
			// Must come first: PlayerSetup reaches the client through Minecraft.m_91087_() when it
			// registers each renderer.
			new Minecraft();
			// A lambda that returns "iron" serves as the ArmorMaterial shared by all three iron
			// items.
			ArmorMaterial iron = () -> "iron";
			this.chestplate = register("iron_chestplate", new ArmorItem(iron, EquipmentSlot.CHEST));
			this.leggings = register("iron_leggings", new ArmorItem(iron, EquipmentSlot.LEGS));
			this.boots = register("iron_boots", new ArmorItem(iron, EquipmentSlot.FEET));
			// register returns its argument, so the cast recovers the TabardItem just built.
			this.tabard = (TabardItem) register("leather_tabard", new TabardItem());
			this.crownHelmet = register("crown_helmet", new ArmorItem(() -> "crown", EquipmentSlot.HEAD, this.crownModel));
			this.wideSetup = new PlayerSetup(false);
			this.slimSetup = new PlayerSetup(true);
			this.wide.m_8061_(EquipmentSlot.HEAD, new ItemStack(this.crownHelmet));
			this.wide.m_8061_(EquipmentSlot.CHEST, new ItemStack(this.chestplate));
			this.wide.m_8061_(EquipmentSlot.LEGS, new ItemStack(this.leggings));
			this.wide.m_8061_(EquipmentSlot.FEET, new ItemStack(this.boots));
			this.dyed = new ItemStack(this.tabard);
			// Dyes the stack with 0x3366CC before the slim player wears it; J1 then prints
			// ArmorRebaker.tintOf for this same stack.
			this.tabard.m_41115_(this.dyed, 0x3366CC);
			// The slim player wears only this chest piece, so J1 bakes just one slim mesh.
			this.slim.m_8061_(EquipmentSlot.CHEST, this.dyed);
			Pose bentArm = new Pose();
			bentArm.putJointData("Arm_R", rotationX(-60.0F));
			bentArm.putJointData("Hand_R", rotationX(-70.0F));
			// Joints other than Arm_R and Hand_R have no data in this pose, since
			// getJointTransformData returns null for them, so they keep their rest transforms.
			this.bent = this.armature.getPoseAsTransformMatrix(bentArm, false);
		}
	}

	public static void main(String[] args) throws Exception {
		Scene scene = new Scene();
		CrownModel crownModel = scene.crownModel;
		PlayerSetup wideSetup = scene.wideSetup;
		PlayerSetup slimSetup = scene.slimSetup;
		AbstractClientPlayer wide = scene.wide;
		AbstractClientPlayer slim = scene.slim;
		ItemStack dyed = scene.dyed;
		Armature armature = scene.armature;
		LivingEntityPatch<AbstractClientPlayer> widePatch = scene.widePatch;
		OpenMatrix4f[] rest = scene.rest;
		OpenMatrix4f[] bent = scene.bent;

		System.out.println("J1 armor re-bake");
		RebakedMesh chestMesh = null;
		RebakedMesh crownMesh = null;

		// A fixed slot order; the loop keeps the HEAD and CHEST meshes for later jobs.
		for (EquipmentSlot slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
			ItemStack stack = wide.m_6844_(slot);
			HumanoidModel<AbstractClientPlayer> defaultModel = wideSetup.defaultArmorModel(slot);
			// Either the item's own model (the crown on HEAD) or the default model from the setup
			// passed in.
			Model armorModel = ForgeHooksClient.getArmorModel(wide, stack, slot, defaultModel);
			RebakedMesh mesh = ArmorRebaker.bake(wide, stack, slot, defaultModel, armorModel, wideSetup.armorLayer);
			System.out.printf("  wide %-5s %-22s -> %s%n", slot.m_20751_(), ForgeRegistries.ITEMS.getKey(stack.m_41720_()), describe(mesh));
			// Compares with ==, so "cached" prints true only when the cache hands back the very
			// instance bake just returned.
			System.out.printf("        cached: %s, given up: %s%n", ArmorRebaker.cached(wide, stack, slot, wideSetup.armorLayer, armorModel) == mesh, ArmorRebaker.hasGivenUp(wide, stack, slot, wideSetup.armorLayer));

			if (slot == EquipmentSlot.CHEST) {
				chestMesh = mesh;
			} else if (slot == EquipmentSlot.HEAD) {
				crownMesh = mesh;
			}
		}

		HumanoidModel<AbstractClientPlayer> slimDefault = slimSetup.defaultArmorModel(EquipmentSlot.CHEST);
		// The slim setup's armor layer and default model go with the slim player, so the tabard is
		// baked against the slim renderer.
		RebakedMesh tabardMesh = ArmorRebaker.bake(slim, dyed, EquipmentSlot.CHEST, slimDefault, ForgeHooksClient.getArmorModel(slim, dyed, EquipmentSlot.CHEST, slimDefault), slimSetup.armorLayer);
		System.out.printf("  slim chest  leather_tabard tint %06x -> %s%n", ArmorRebaker.tintOf(dyed), describe(tabardMesh));

		System.out.println("J2 armor model export");
		File folder = Files.createTempDirectory("armor-export").toFile();
		// exportModels writes into the given folder; the zip opened below is read from that folder
		// under the name epicfight_custom_armors.zip.
		ArmorRebaker.exportModels(folder);

		// The try-with-resources block closes the zip once every entry's name and size is printed.
		try (ZipFile zip = new ZipFile(new File(folder, "epicfight_custom_armors.zip"))) {
			zip.stream().forEach(entry -> System.out.printf("  %s (%d bytes)%n", entry.getName(), entry.getSize()));
		}

		System.out.println("J3 humanoid model re-bake");
		// Bakes the CrownModel by itself under the name "crown_helmet", apart from any worn item
		// or layer.
		RebakedMesh crownBaked = ModelRebaker.bakeHumanoid("crown_helmet", crownModel);
		System.out.println("  crown model -> " + describe(crownBaked));

		System.out.println("J4 worn layers through SyncedModelLayer");
		SyncedModelLayer<AbstractClientPlayer, LivingEntityPatch<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>> synced = new SyncedModelLayer<>();

		// Rest first, then the bent pose, so the printed bounds show the pad moving with the arm.
		for (OpenMatrix4f[] poses : List.of(rest, bent)) {
			// Posing the player model from the armature before each render is what places the pad,
			// since the pad reads the model's arm when drawn.
			VanillaPoseSync.apply(wideSetup.model, armature, poses);
			RawMesh drawnPad = new RawMesh();
			CapturingVertexConsumer.Buffers padBuffers = new CapturingVertexConsumer.Buffers(drawnPad);
			synced.render(widePatch, wide, wideSetup.pad, new PoseStack(), padBuffers, LIGHT, poses, 0.0F, 0.0F, 0.0F, 0.0F);
			// finish is called before the vertex count and bounds are read from drawnPad.
			padBuffers.finish();
			System.out.printf("  pad  %-8s baked passes drew %d vertices, %s%n", poses == rest ? "at rest" : "bent arm", drawnPad.vertexCount(), bounds(drawnPad));
			int before = drawn(Minecraft.m_91087_().m_91269_().bufferSource());
			// Same capturing buffers as the pad, but the halo writes into the client's source, so
			// the change in the client's count is the measure printed.
			synced.render(widePatch, wide, wideSetup.halo, new PoseStack(), padBuffers, LIGHT, poses, 0.0F, 0.0F, 0.0F, 0.0F);
			System.out.printf("  halo %-8s vanilla fallback drew %d vertices into the client's buffers%n", poses == rest ? "at rest" : "bent arm", drawn(Minecraft.m_91087_().m_91269_().bufferSource()) - before);
		}

		System.out.println("J5 layer attachment");
		LayerAttachment.AtRest padAtRest = (poseStack, buffers) -> wideSetup.pad.m_6494_(poseStack, buffers, LIGHT, wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		// The returned ints are joint ids: index 0 is printed as the joint that places the pad,
		// index 1 as the joint that owns it.
		int[] attachment = LayerAttachment.of("pad", wide, armature, padAtRest);
		PoseStack attached = new PoseStack();
		// Applies the attachment under the bent pose; the printed translation is read from the
		// last matrix left on this pose stack.
		LayerAttachment.apply(attached, attachment, bent);
		System.out.printf("  pad placed by %s, owned by %s; correction moves the origin to %s%n", armature.searchJointById(attachment[0]).getName(),
				armature.searchJointById(attachment[1]).getName(), attached.m_85850_().m_252922_().getTranslation(new org.joml.Vector3f()));

		System.out.println("J6 skinned drawing of re-baked armor");
		RenderType chestType = RenderType.m_110431_(WearableItemLayer.getArmorResource(wide, wide.m_6844_(EquipmentSlot.CHEST), EquipmentSlot.CHEST, null));

		for (OpenMatrix4f[] poses : List.of(rest, bent)) {
			RawMesh drawnChest = new RawMesh();
			// initialize runs before each draw in this loop, including the first.
			chestMesh.initialize();
			// White colour and full alpha, so any tint in the output comes from the mesh, not from
			// the caller.
			chestMesh.draw(new PoseStack(), new CapturingVertexConsumer.Buffers(drawnChest), chestType, LIGHT, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, armature, poses);
			drawnChest.finish();
			System.out.printf("  %-8s %d vertices, %s%n", poses == rest ? "at rest" : "bent arm", drawnChest.vertexCount(), bounds(drawnChest));
		}

		// Pass 0 is drawn in full; pass 1 is used below for the restricted draw, so these two
		// indices are relied on.
		RenderType dyedPass = tabardMesh.capturedPasses().get(0);
		RawMesh tinted = new RawMesh();
		tabardMesh.draw(new PoseStack(), new CapturingVertexConsumer.Buffers(tinted), dyedPass, LIGHT, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, armature, rest);
		tinted.finish();
		// Scales the float channels of the first and last vertex by 255 and prints each as two hex
		// digits.
		System.out.printf("  tabard   %d vertices with captured tints, first %02x%02x%02x, last %02x%02x%02x%n", tinted.vertexCount(), Math.round(tinted.red(0) * 255), Math.round(tinted.green(0) * 255),
				Math.round(tinted.blue(0) * 255), Math.round(tinted.red(tinted.vertexCount() - 1) * 255), Math.round(tinted.green(tinted.vertexCount() - 1) * 255), Math.round(tinted.blue(tinted.vertexCount() - 1) * 255));
		RenderType overlayPass = tabardMesh.capturedPasses().get(1);
		// restrictToPass returns the visibility it changed, and restoreVisibility below puts it
		// back; the printed hidden count afterwards shows whether that worked.
		boolean[] saved = tabardMesh.restrictToPass(overlayPass);
		RawMesh onePass = new RawMesh();
		tabardMesh.draw(new PoseStack(), new CapturingVertexConsumer.Buffers(onePass), overlayPass, LIGHT, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, armature, rest);
		onePass.finish();
		tabardMesh.restoreVisibility(saved);
		System.out.printf("  restricted to %s: %d vertices; %d parts hidden after restoring%n", overlayPass, onePass.vertexCount(), tabardMesh.getAllParts().stream().filter(part -> part.isHidden()).count());

		RenderType crownType = RenderType.m_110431_(WearableItemLayer.getArmorResource(wide, wide.m_6844_(EquipmentSlot.HEAD), EquipmentSlot.HEAD, null));

		// Age 0 leaves the plume at 0 degrees and age 8 turns it about 45.8, so the two printed
		// bounds differ only through the plume.
		for (float age : new float[] { 0.0F, 8.0F }) {
			crownModel.m_6973_(wide, 0.0F, 0.0F, age, 0.0F, 0.0F);
			// Bound after posing the model, so this draw follows the plume angle just set.
			crownMesh.bindAnimationSource(crownModel);
			RawMesh drawnCrown = new RawMesh();
			crownMesh.draw(new PoseStack(), new CapturingVertexConsumer.Buffers(drawnCrown), crownType, LIGHT, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, armature, rest);
			drawnCrown.finish();
			System.out.printf("  crown bound to its model at age %.0f (plume turned %.1f degrees): %s%n", age, Math.toDegrees(crownModel.f_102808_.m_171324_("plume").f_104205_), bounds(drawnCrown));
		}

		System.out.println("J7 offscreen capture of a layer drawing into the client's own buffers");
		int clientBefore = drawn(Minecraft.m_91087_().m_91269_().bufferSource());
		RawMesh haloCapture = new RawMesh();
		CapturingVertexConsumer.Buffers captureBuffers = new CapturingVertexConsumer.Buffers(haloCapture);

		// The scope closes at the end of the block, before captureBuffers.finish and before the
		// client's count is read again.
		try (OffscreenCapture.Scope scope = OffscreenCapture.begin(captureBuffers)) {
			// The halo is called directly here, not through SyncedModelLayer as in J4.
			wideSetup.halo.m_6494_(new PoseStack(), captureBuffers, LIGHT, wide, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		}

		captureBuffers.finish();
		System.out.println("  captured " + haloCapture.vertexCount() + " vertices, " + bounds(haloCapture) + "; the client's buffers got " + (drawn(Minecraft.m_91087_().m_91269_().bufferSource()) - clientBefore));

		System.out.println("J8 vanilla pose sync");
		// Poses the player model with the bent transforms only; the printed angles are converted
		// from radians to degrees.
		VanillaPoseSync.apply(wideSetup.model, armature, bent);
		ModelPart arm = wideSetup.model.f_102811_;
		System.out.printf("  right arm at (%.2f, %.2f, %.2f), rotation x %.1f y %.1f z %.1f degrees%n", arm.f_104200_, arm.f_104201_, arm.f_104202_,
				Math.toDegrees(arm.f_104203_), Math.toDegrees(arm.f_104204_), Math.toDegrees(arm.f_104205_));

		ArmorRebaker.clear();
		// Reads the cache after clear for the wide player's chest stack, passing the outer armor
		// model.
		System.out.println("  after clear, chest cached: " + ArmorRebaker.cached(wide, wide.m_6844_(EquipmentSlot.CHEST), EquipmentSlot.CHEST, wideSetup.armorLayer, wideSetup.outerArmor));
	}

	private static String describe(RebakedMesh mesh) {
		if (mesh == null) {
			return "null";
		}

		// Positions are stored as x, y, z triples, so dividing the array length by 3 gives the
		// position count.
		return String.format("%s, %d parts, %d positions, passes %s", mesh.provenance(), mesh.getAllParts().size(), mesh.positions().length / 3, mesh.capturedPasses());
	}
}
