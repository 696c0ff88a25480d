/*
 * Declares an authentication check over a property map and an identity, with property key and
 * identity-type name constants.
 */
package com.ralvalor.prs.authentication;

import java.util.Map;

public interface IAuthenticate
{
	String KEY_IDENTITY = "auth.identity";
	String KEY_IDENTITY_TYPE = "auth.identityType";
	String IDENTITY_TYPE_SN = "sn";
	String IDENTITY_TYPE_IP = "ip";

	boolean authenticate(Map<String, Object> properties, String identity, int identityType,
			Object... args);
}
