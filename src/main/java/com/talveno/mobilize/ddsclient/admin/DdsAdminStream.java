/*
 * Wraps a connection Stream as a DdsStream for admin traffic, with no behaviour beyond the parent
 * constructor.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.core.DdsStream;

public class DdsAdminStream	extends	DdsStream
{
	public DdsAdminStream(
		Stream stream)
	{
		super(
			stream);
	}
}
