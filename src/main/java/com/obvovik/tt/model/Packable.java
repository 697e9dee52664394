package com.obvovik.tt.model;

import java.io.IOException;

/*
 * Something that can be written out as a byte array
 */
public interface Packable
{

	/**
	 * Returns the packed bytes of this object.
	 */
	public byte[] serialize() throws IOException;
}
