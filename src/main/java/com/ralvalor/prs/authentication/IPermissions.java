/*
 * Marks permission objects as serializable and requires a destory method.
 */
package com.ralvalor.prs.authentication;

import java.io.Serializable;

public interface IPermissions extends Serializable
{
	void destory();
}
