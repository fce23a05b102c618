/*
 * Constants shared by the push classes: GCM sender id and message extra key.
 */
package com.DalbeVel.SpaceCrew.push;

public class CommonUtilities {
	static final String SENDER_ID = "80601864071";
	static final String EXTRA_MESSAGE = "message";
}
