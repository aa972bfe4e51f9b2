/*
 * Loads one equipment definition from a binary stream and tracks the live item instances made from
 * it. read fills the base fields, then type, level limit, score and a 39 by 6 float stat table,
 * and then the template ItemInstance. The template is set up against the table only after both are
 * read. create stamps new instances from that template and table. addItem, removeItem and
 * clearItems keep the list and dispose instances as they are dropped.
 */
package com.belviren.electra.gamedata;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public final class EquipmentData extends ItemBase {

	private int score;
	private int propertyKey;
	private ItemInstance equipmentData;
	public List<ItemInstance> instances;
	private byte type;
	private float[][] statTable;
	private short limitLevel;
	
	protected EquipmentData( DataSource source ) {
		super(source);
		equipmentData = new ItemInstance(this, false);
		instances = new ArrayList<ItemInstance>();
		statTable = new float[39][6];
	}
	
	@Override
	public Readable read(DataInputStream istream) throws Exception {
		super.read(istream);
		
		type = istream.readByte();
		
		limitLevel = istream.readShort();

		score = istream.readInt();
		
		propertyKey = packKey( type, getId(), 0 );
		
		// Floats arrive row by row, 39 rows of 6 for 234 floats in all, so the stream must follow
		// this nesting.
		for (int i =0; i<statTable.length; ++i) {
			for (int j=0; j<statTable[i].length; ++j)
				statTable[i][j] = istream.readFloat();
		}
		
		equipmentData.read(istream);
		
		// setup needs the table filled first, which is why it runs last.
		equipmentData.setup(0, statTable, true);
	
		return this;
	}
	
	public float[][] getStatTable() {
		return statTable;
	}
	
	public byte getType() {
	
		return type;
	}

	public short getLimitLevel() {
		return limitLevel;
	}

	public int getScore(  ) {
		return score;
	}
	
	public int[] getPropertyDatas() {
		return equipmentData.getPropertyDatas();
	}
	
	public ItemInstance getEquipmentData(){
		return equipmentData;
	}
	
	public ItemInstance create() {
		return equipmentData.create(statTable);
	}

	public boolean addItem(ItemInstance item) {
		// Duplicates by equals are refused with false, so an instance is tracked only once.
		if(!instances.contains(item)) {
			return instances.add(item);
		}
		
		return false;
	}
	
	public void removeItem(ItemInstance item) {
		instances.remove(item);
		// The item is disposed even when it was not in the list.
		item.dispose();
	}
	
	public void clearItems() {
		for(ItemInstance item: instances)
			item.dispose();
		
		instances.clear();
	}

	@Override
	public void dispose() {
		super.dispose();
		
		statTable = null;
		
		equipmentData.dispose();
		equipmentData = null;
		
		for(ItemInstance i: instances)
			i.dispose();
		
		instances.clear();
		instances = null;
	}
	
	/**
	 * Kind goes into bits 28 and up, id from bit 16, ORed with offset; kind 2, id 5, offset 0
	 * gives 0x20050000.
	 */
	private static int packKey( int kind, int id, int offset ) {
		return kind << 28 | id << 16 | offset;
	}

	@Override
	public byte getItemType() {
		return 0;
	}
}
