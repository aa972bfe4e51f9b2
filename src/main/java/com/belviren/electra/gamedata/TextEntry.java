/*
 * Holds one string read with readUTF, which takes a two-byte length and then modified UTF-8 bytes.
 */
package com.belviren.electra.gamedata;

import java.io.DataInputStream;

public final class TextEntry implements Readable {

	private String text;
	
	protected TextEntry(DataSource source) {
		
	}
	
	@Override
	public Readable read(DataInputStream istream) throws Exception {
		text = istream.readUTF();
		return this;
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	public void dispose( ) {
		text = null;
	}
}
