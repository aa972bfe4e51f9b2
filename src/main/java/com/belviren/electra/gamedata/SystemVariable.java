/*
 * Models one game variable that is either a single int or an int array, chosen by the kind byte
 * read from the definition stream. Kinds up to 2 use the single value. Kinds 3 and above use an
 * array sized by the short that follows the kind. Accessors throw when used on the wrong shape,
 * and save and load persist the current contents apart from the definition.
 */
package com.belviren.electra.gamedata;

import com.belviren.storage.save.Persistable;
import com.belviren.storage.save.Resettable;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SystemVariable implements Persistable, Resettable, Readable {

	private int value;
	/**
	 * These counters are static, shared by all instances, and raised by read for each kind;
	 * nothing in this class resets them.
	 */
	private static int plainCount;

	private static int arrayCount;

	public static int getPlainCount() {
		return plainCount;
	}
	
	public static int getArrayCount() {
		return arrayCount;
	}

	private int[] values;
	private byte kind;

	protected SystemVariable(DataSource source) {
		
	}

	@Override
	public Readable read(DataInputStream istream) throws Exception {
		kind = istream.readByte();
		
		// Kinds 0 and 3 raise arrayCount, kinds 1 and 4 raise plainCount, and any other kind
		// raises neither.
		switch(kind) {
		case 0:
		case 3:
			++arrayCount;
			break;
		case 1:
		case 4:
			++plainCount;
			break;
		}
		
		// kinds from 3 on hold an array of values
		if(kind >= 3)
			values = new int[istream.readShort()];
		
		return this;
	}

	public byte getKind() {
		return kind;
	}

	public void clearValues() {
		if(kind > 2) {
			for(int i = 0; i < values.length; ++i)
				values[i] = 0;
			
		} else
			value = 0;
	}

	public int getValue() {
		if(kind > 2)
			throw new RuntimeException("getValue()不能获取数组数据");
		
		return value;
	}

	public int getValue(int id) {
		if(kind < 3)
			throw new RuntimeException("getValue(id)不能获取单个系统变量数据");
		
		return values[id];
	}

	public int[] getValues() {
		if(kind < 3)
			throw new RuntimeException("getValues()不能获取单个系统变量数据");
		
		return values;
	}

	public void setValue(int value) {
		if(kind > 2)
			throw new RuntimeException("setValue(value)不能设置数组数据");
		
		this.value = value;
	}

	public void setValue(int id,
			int value) {
		if(kind < 3)
			throw new RuntimeException("setValue(id,value)不能设置单个系统变量数据");
		
		this.values[id] = value;
	}

	public void addValue(int value) {
		if(kind > 2)
			throw new RuntimeException("addValue(value)不能设置数组数据");
		
		this.value += value;
	}

	public void addValue(int id,
			int value) {
		if(kind < 3)
			throw new RuntimeException("addValue(id,value)不能设置单个系统变量数据");

		this.values[id] += value;
	}

	@Override
	public void save(DataOutputStream ostream) throws Exception {
		if(kind <= 2)
			ostream.writeInt(value);
		
		else {
			// The length is written first so load can tell how many ints follow.
			ostream.writeShort(values.length);
			
			for(int v: values)
				ostream.writeInt(v);
		}
	}

	@Override
	public void load(DataInputStream istream) throws Exception {
		if(kind <= 2)
			value = istream.readInt();
		
		else {
			// The saved count may differ from the array length. Extra saved entries are read and
			// dropped to keep the stream aligned, and missing ones leave the old values. For
			// example, an array of 4 loading 6 entries keeps the first 4 and skips 2.
			short count = istream.readShort();

			for(int i = 0;  i < count; ++i )
				if (i < values.length)
					values[i] = istream.readInt();
		
				else 
					istream.readInt();
		}
	}

	@Override
	public void dispose() {
		values = null;
	}
}
