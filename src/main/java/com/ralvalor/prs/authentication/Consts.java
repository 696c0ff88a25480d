/*
 * Gives two enums, network location and authentication type, each constant a one-byte code;
 * indexOf finds the constant for a code and throws IllegalArgumentException when none matches.
 */
package com.ralvalor.prs.authentication;

public interface Consts
{
	enum NetLocation
	{
		Intranet((byte) 0x01), SwitchIn((byte) 0x02);

		private byte idx;

		NetLocation(byte idx)
		{
			this.idx = idx;
		}

		public static NetLocation indexOf(byte idx)
		{
			// Scans values() in order, so for example code 0x02 returns SwitchIn.
			for (NetLocation one : NetLocation.values())
			{
				if (one.idx == idx)
					return one;
			}
			throw new IllegalArgumentException("Can't find NetLocation for idx : " + idx);
		}
	}

	public enum AuthenticationType
	{
		CSAGENT((byte) 0x01), DRS((byte) 0x02);

		private byte idx;

		AuthenticationType(byte idx)
		{
			this.idx = idx;
		}

		public static AuthenticationType indexOf(byte idx)
		{
			for (AuthenticationType one : AuthenticationType.values())
			{
				if (one.idx == idx)
					return one;
			}
			throw new IllegalArgumentException("Can't find AuthenticationType for idx : " + idx);
		}
	}
}
