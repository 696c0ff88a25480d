/*
 * Checks that NetLocation and AuthenticationType turn byte codes into their constants and reject
 * any code they don't know.
 */
package com.ralvalor.prs.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConstsTest
{
	@Test
	void decodesKnownCodesAndRefusesOthers()
	{
		assertEquals(Consts.NetLocation.Intranet, Consts.NetLocation.indexOf((byte) 0x01));
		assertEquals(Consts.NetLocation.SwitchIn, Consts.NetLocation.indexOf((byte) 0x02));
		assertEquals(Consts.AuthenticationType.CSAGENT, Consts.AuthenticationType.indexOf((byte) 0x01));
		assertEquals(Consts.AuthenticationType.DRS, Consts.AuthenticationType.indexOf((byte) 0x02));
		// An unknown code throws IllegalArgumentException rather than returning null: 0x03 for
		// NetLocation, and 0x00 for AuthenticationType, whose known codes here start at 0x01.
		assertThrows(IllegalArgumentException.class, () -> Consts.NetLocation.indexOf((byte) 0x03));
		assertThrows(IllegalArgumentException.class, () -> Consts.AuthenticationType.indexOf((byte) 0x00));
	}
}
