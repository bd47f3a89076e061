// Stand-in of the game for this project: not the real game code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A living entity with two hands and four armor slots (FEET, LEGS, CHEST, HEAD). */
public abstract class LivingEntity extends Entity {
	private final List<ItemStack> handItems = new ArrayList<>(Collections.nCopies(2, ItemStack.f_41583_));
	private final List<ItemStack> armorItems = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));

	public ItemStack m_6844_(EquipmentSlot slot) {
		return (slot.m_20743_() == EquipmentSlot.Type.HAND ? this.handItems : this.armorItems).get(slot.m_20749_());
	}

	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
		(slot.m_20743_() == EquipmentSlot.Type.HAND ? this.handItems : this.armorItems).set(slot.m_20749_(), stack);
	}

	/** The armor slots themselves, indexed by {@link EquipmentSlot#m_20749_()}. */
	public Iterable<ItemStack> m_6168_() {
		return this.armorItems;
	}
}
