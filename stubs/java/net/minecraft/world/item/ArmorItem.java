// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;

/** Armor worn in one slot, drawn with its material's sheets or, when it has one, its own model. */
public class ArmorItem extends Item {
	private final ArmorMaterial material;
	private final EquipmentSlot slot;
	@Nullable
	private final Model ownModel;

	public ArmorItem(ArmorMaterial material, EquipmentSlot slot) {
		this(material, slot, null);
	}

	public ArmorItem(ArmorMaterial material, EquipmentSlot slot, @Nullable Model ownModel) {
		this.material = material;
		this.slot = slot;
		this.ownModel = ownModel;
	}

	public ArmorMaterial m_40401_() {
		return this.material;
	}

	public EquipmentSlot m_40402_() {
		return this.slot;
	}

	/** The model the item draws with instead of the layer's, or null. */
	@Nullable
	public Model getArmorModel() {
		return this.ownModel;
	}
}
