package com.dg.iax;

/**
 * Retorna o próximo localCallNo para ser utilizado pelo Peer.
 */
public class LocalCallNo {
	private static volatile int nextCallNo = 1;
	public static synchronized int next() {
		return nextCallNo++;
	}
}
