package com.dg.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Logger;

/**
 * Mecanismo para envio e recebimento de pacotes UDP
 */
public class UDPSocket implements Runnable {

    /**
     * Datagrams longer than this are truncated to 4096 bytes on receive, and the excess is lost.
     */
    private static final int BUFFER_LENGTH = 4096;
    private Logger logger;
    private int port;

    private InetAddress address;
    private volatile PacketReceiver receiver;
    private DatagramSocket socket;
    private volatile boolean run = true;

    /**
     * Cria o socket UDP
     * @param inetAddress Endereço de destino/origem
     * @param port Porta de destino/origem
     * @throws SocketException
     */
    public UDPSocket(InetAddress inetAddress, int port) throws SocketException {
        // The same port is used as the local bind port and as the destination port for send().
        this.port = port;
        this.address = inetAddress;
        this.logger =  Logger.getLogger("com.dg.net.UDPSocket.P" + port);
        // Bind happens before the thread starts, so run() always has an open socket.
        this.socket = new DatagramSocket(port);
        
        // Inicia a thread de recebimento de pacotes
        new Thread(this).start();
    }

    /**
     * Informa a classe que vai receber os pacotes
     * @param receiver
     */
    public void receiver(PacketReceiver receiver) {
        // Packets that arrive before a receiver is set are read and discarded.
        this.receiver = receiver;
    }

    /**
     * Para a thread de recebimento de pacotes
     */
    public void stop() {
        // A second call does nothing, so stop() can be called again safely.
        if (run) {
            logger.info("Parando socket...");
            run = false;
            // Closing the socket makes the blocked receive() in run() throw, which lets the loop
            // see run == false and exit.
            socket.close();
        }
    }

    /**
     * Envia um pacote UDP para a o endereço/porta definida na criação da classe
     * @param data Dados do pacote
     * @throws IOException
     */
    public void send(byte[] data) throws IOException {
        // After stop(), send() returns silently instead of throwing.
        if (run) {
            DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
            try {
                logger.fine("Enviando pacote de " + data.length + " bytes");
                socket.send(packet);
            } catch (IOException e) {
                logger.severe(e.getMessage());
                throw e;
            }
        }
    }

    public void run() {
        logger.info("Iniciando thread de recebimento de pacotes");
        while (run) {
            DatagramPacket packet = new DatagramPacket(new byte[BUFFER_LENGTH], BUFFER_LENGTH);
            try {
                socket.receive(packet);
                if (receiver != null) {
                    logger.fine("Recebido pacote de " + packet.getLength() + " bytes");
                    // Copies only the received length into a new array, so the receiver gets
                    // exactly the datagram bytes.
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, data, 0, data.length);
                    // Runs on the receiving thread; no other packet is read until this returns.
                    receiver.receivedData(data);
                }
            } catch (IOException e) {
                // The exception caused by stop() closing the socket is expected and is not logged.
                if (run) {
                    logger.severe(e.getMessage());
                }
            }
        }
        logger.info("Thread de recebimento de pacotes parada");
    }
}
