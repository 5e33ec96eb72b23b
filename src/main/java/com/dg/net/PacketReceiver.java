package com.dg.net;

/**
 * Interface para o mecanismo de recebimento de pacotes
 */
public interface PacketReceiver {

	/**
	 * Este método será chamado toda vez que um pacote for recebido
	 * @param packetData Dados do pacote recebido
	 */
    void receivedData(byte[] packetData);
}
