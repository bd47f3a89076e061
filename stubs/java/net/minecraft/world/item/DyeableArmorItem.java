// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class DyeableArmorItem extends ArmorItem implements DyeableLeatherItem {
	public DyeableArmorItem(ArmorMaterial material, EquipmentSlot slot) {
		super(material, slot);
	}
}
