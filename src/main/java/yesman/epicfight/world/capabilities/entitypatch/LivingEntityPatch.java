package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.model.Armature;

/** The mod's side of a living entity: the entity and the armature it animates with. */
public class LivingEntityPatch<E extends LivingEntity> {
	private final E original;
	private final Armature armature;

	public LivingEntityPatch(E original, Armature armature) {
		this.original = original;
		this.armature = armature;
	}

	public E getOriginal() {
		return this.original;
	}

	public Armature getArmature() {
		return this.armature;
	}
}
