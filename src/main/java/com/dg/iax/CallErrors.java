/*
 * Enumerates two named call error kinds, with no fields or behavior.
 */
package com.dg.iax;

public enum CallErrors {
	WRONG_SERVER_RESPONSE, NO_MD5
}
