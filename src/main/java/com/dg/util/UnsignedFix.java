package com.dg.util;

/**
 * Classe utilit&aacute;ria para a manipula&ccedil;&atilde;o de inteiros n&atilde;o-sinalizados
 * na linguagem Java 
 */
public final class UnsignedFix {

    /**
     * Escreve um inteiro <b>n&atilde;o-sinalizado</b> de 32 bits no array de bytes
     * @param value Valor a ser escrito
     * @param data Buffer de bytes onde ser&aacute; escrito o valor
     * @param index Posi&ccedil;&atilde;o do buffer que receber&aacute; o valor
     */
	public static void writeInt(long value, byte[] data, int index) {
		// Big-endian order; only the low 32 bits of value are written, into index to index+3.
		data[index++] = (byte)((value >> 24) & 0xFF);
		data[index++] = (byte)((value >> 16) & 0xFF);
		data[index++] = (byte)((value >> 8) & 0xFF);
		data[index] = (byte)(value & 0xFF);
	}
	
    /**
     * L&ecirc; um inteiro <b>n&atilde;o-sinalizado</b> de 32 bits do array de bytes
     * @param data Buffer de bytes com o valor
     * @param index Posi&ccedil;&atilde;o do buffer que cont&eacute;m o valor
     * @return Valor lido do buffer
     */
	public static long readInt(byte[] data, int index) {
		// The shift happens on an int that was sign-extended from the byte. Each mask keeps one
		// byte, and the long result runs from 0 to 4294967295. Bytes 80 00 00 01 read as
		// 2147483649.
		long value = (data[index++]<<24)&0xFF000000L;
		value |= (data[index++]<<16)&0x00FF0000L;
		value |= (data[index++]<<8)&0x0000FF00L;
		value |= (data[index])&0x000000FFL;
		return value;
	}

	/**
	 * Escreve um inteiro <b>n&atilde;o-sinalizado</b> de 16 bits no array de bytes
	 * @param value Valor a ser escrito
	 * @param data Buffer de bytes onde ser&aacute; escrito o valor
	 * @param index Posi&ccedil;&atilde;o do buffer que receber&aacute; o valor
	 */
	public static void writeShort(int value, byte[] data, int index) {
		// Big-endian order; only the low 16 bits of value are written.
		data[index++] = (byte)((value >> 8) & 0xFF);
		data[index] = (byte)(value & 0xFF);
	}
	
	/**
	 * L&ecirc; um inteiro <b>n&atilde;o-sinalizado</b> de 16 bits do array de bytes
	 * @param data Buffer de bytes com o valor
	 * @param index Posi&ccedil;&atilde;o do buffer que cont&eacute;m o valor
	 * @return O valor lido do buffer
	 */
	public static int readShort(byte[] data, int index) {
		// Without the mask a byte of 0xFF would sign-extend. FF FF reads as 65535, not -1.
		int value = (data[index++]<<8)&0x0000FF00;
		value |= (data[index])&0x000000FF;
		return value;
	}
	
	/**
	 * Escreve um inteiro <b>n&atilde;o-sinalizado</b> de 8 bits no array de bytes
	 * @param value Valor a ser escrito
	 * @param data Buffer de bytes onde ser&aacute; escrito o valor
	 * @param index Posi&ccedil;&atilde;o do buffer que receber&aacute; o valor
	 */
	public static void writeByte(int value, byte[] data, int index) {
		data[index] = (byte)(value & 0xFF);
	}
	
	/**
	 * Le um inteiro <b>n&atilde;o-sinalizado</b> de 8 bits do array de bytes
	 * @param data Buffer de bytes com o valor
	 * @param index Posi&ccedil;&atilde;o do buffer que cont&eacute;m o valor
	 * @return Valor lido do buffer
	 */
	public static int readByte(byte[] data, int index) {
		// Returns 0 to 255. The byte -1 reads as 255.
		return (data[index])&0x000000FF;
	}

}
