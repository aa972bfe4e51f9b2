/*
 * Holds one quest definition read from a binary stream: text ids, ordering, kind, tier, cost,
 * count, a property bag and an effects array. Display strings are not stored. The name and
 * description getters look their ids up in the GameContext text table on every call, and property
 * queries go to the bag.
 */
package com.belviren.electra.gamedata;

import com.belviren.electra.app.GameContext;
import com.belviren.electra.util.BitFlags;
import java.io.DataInputStream;

public final class QuestData extends DataBlock {

	private short kind;
	private byte tier;
	private short repeatable;
	
	private int count;
	private int nameId;
	private int orderId;
	
	private int briefDescriptionId;
	private int detailedDescriptionId;
	
	private int costValue;
	
	private PropertyBag properties;
	private Attribute[] effects;
	
	private static final int PROTO_QUEST_DATA_ATTR_REPEATABLE = 0x2;
	
	protected QuestData(DataSource source) {
		super(source);
		properties = new PropertyBag(true);
	}
	
	@Override
	public Readable read(DataInputStream istream) throws Exception {
		super.read(istream);
		
		nameId = istream.readInt();
		orderId = istream.readInt();
		
		kind = istream.readShort();
		repeatable = istream.readShort();
		
		tier = istream.readByte();
		costValue = istream.readInt();
		count = istream.readInt();
		
		briefDescriptionId = istream.readInt();
		detailedDescriptionId = istream.readInt();
		
		properties.read(istream);
		
		effects = Attribute.readArray(istream);
		
		return this;
	}
	
	public int getOrderId() {
		return orderId;
	}
	
	public Attribute[] getEffects() {
		return effects;
	}

	public int getCostValue() {
		return costValue;
	}

	public int getCount() {
		return count;
	}

	public short getKind() {
		return kind;
	}

	public byte getTier() {
		return tier;
	}

	public boolean isRepeatable() {
		// Repeatability is one flag of the stored short, tested through BitFlags with the 0x2
		// constant.
		return BitFlags.isSet(repeatable, PROTO_QUEST_DATA_ATTR_REPEATABLE);
	}

	public int getProperty(int key,
			int index) {
		return properties.getProperty(key, index);
	}
	
	public boolean hasProperty(int key) {
		return properties.hasProperty(key);
	}
	
	public String getName() {
		GameContext context = GameContext.getInstance();
		return context.getText(nameId);
	}
	
	public String getBriefDescription() {
		GameContext context = GameContext.getInstance();
		return context.getText(briefDescriptionId);
	}
	
	public String getDetailedDescription() {
		GameContext context = GameContext.getInstance();
		return context.getText(detailedDescriptionId);
	}
	
	@Override
	public void dispose( ) {
		// Once this runs, getProperty and hasProperty can no longer be called, because the bag is
		// null.
		properties.dispose();
		properties = null;
		effects = null;
	}
}
