/*
 * Reads one job record (id, start and maximum level, a stored job index) ahead of the inherited
 * property bag fields, and resolves that index to a Job among the owner's data blocks.
 */
package com.belviren.electra.gamedata;

import java.io.DataInputStream;

public final class JobData extends PropertyBag {
	private short startLevel;
	private byte jobId;
	private short maxLevel;
	private DataSource owner;
	private short jobIndex;
	
	protected JobData(DataSource owner) {
		super(false);
		this.owner = owner;
	}
	
	@Override
	public Readable read(DataInputStream istream) throws Exception {
		jobId = istream.readByte();
		startLevel = istream.readShort();
		maxLevel = istream.readShort();
		
		jobIndex = istream.readShort();
		// Stored indices are one-based; a stored 0 becomes -1, which getJob reports as no job.
		jobIndex -= 1;
		
		super.read(istream);
		return this;
	}
	
	public byte getJobID() {
		return jobId;
	}
	
	public short getStartLevel() {
		return startLevel;
	}
	
	public short getMaxLevel() {
		return maxLevel;
	}
	
	public Job getJob() {
		if(jobIndex == -1)
			return null;
		
		return (Job)owner.getDataBlocks()[jobIndex];
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
}
