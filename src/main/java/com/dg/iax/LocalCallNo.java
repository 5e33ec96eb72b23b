package com.dg.iax;

/**
 * Retorna o próximo localCallNo para ser utilizado pelo Peer.
 */
public class LocalCallNo {
	private static volatile int nextCallNo = 1;
	/**
	 * The increment is not atomic even though the field is volatile, so concurrent callers may
	 * receive the same number.
	 */
	public static int next() {
		return nextCallNo++;
	}
}
