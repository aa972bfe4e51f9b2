/*
 * Holds one skill definition read from a binary stream: id, level, flag bits, rarity, cost, price,
 * a property bag and three attribute arrays. The flags answer the stackable and discardable
 * queries through BitFlags, and property lookups go to the bag.
 */
package com.belviren.electra.gamedata;

import com.belviren.electra.util.BitFlags;
import java.io.DataInputStream;

public class SkillData extends DataBlock {
	
	private PropertyBag properties;
	
	protected SkillData(DataSource source) {
		super(source);
		
		properties = new PropertyBag(true);
	}
	
	private byte rarity;
	
	private int cost;
	private int price;
	private int level;
	
	private short flags;
	
	public int getLevel() {
		return level;
	}

	public int getCost() {
		return cost;
	}

	public int getPrice() {
		return price;
	}

	
	private Attribute[] effects;
	private Attribute[] requirements;
	private Attribute[] conditions;
	private int id;
	
	
	public Attribute[] getEffects() {
		return effects;
	}

	public Attribute[] getRequirements() {
		return requirements;
	}

	public Attribute[] getConditions() {
		return conditions;
	}

	public byte getRarity() {
		return rarity;
	}

	public boolean isStackable() {
		return BitFlags.isSet(flags, 2);
	}

	public boolean isDiscardable() {
		// Discardable is the inverse of the flag tested with 4, so a skill with that flag clear
		// can be discarded.
		return !BitFlags.isSet(flags, 4);
	}

	public int getProperty(int key,
			int index) {
		return properties.getProperty(key, index);
	}
	
	public boolean hasProperty(int key) {
		return properties.hasProperty(key);
	}
	
	/**
	 * After the base block the order is id, level, flags, rarity, cost, price, property bag, then
	 * the effects, requirements and conditions arrays. It must match the stream.
	 */
	@Override
	public Readable read(DataInputStream istream) throws Exception {
		super.read(istream);
		
		id = istream.readInt();
		level = istream.readInt();
		flags = istream.readShort();
		
		rarity = istream.readByte();
		
		cost = istream.readInt();
		price = istream.readInt();

		properties.read(istream);
		
		effects = Attribute.readArray(istream);
		requirements = Attribute.readArray(istream);
		conditions = Attribute.readArray(istream);
		
		return this;
	}

	@Override
	public void dispose() {
		// Once this runs, property lookups can no longer be made, because the bag is null.
		properties.dispose();
		properties = null;
		
		effects = null;
		requirements = null;
		conditions = null;
	}
}
