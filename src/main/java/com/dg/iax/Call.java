package com.dg.iax;

import com.dg.iax.frames.Frame;
import com.dg.iax.frames.FrameComposer;
import com.dg.iax.frames.FullFrame;
import com.dg.iax.frames.IAXFrame;
import com.dg.iax.frames.MiniFrame;
import com.dg.iax.infoElements.IAXUnknownIE;
import com.dg.iax.infoElements.InfoElement;
import com.dg.iax.infoElements.RRDelayIE;
import com.dg.iax.infoElements.RRDroppedIE;
import com.dg.iax.infoElements.RRJitterIE;
import com.dg.iax.infoElements.RRLossIE;
import com.dg.iax.infoElements.RROooIE;
import com.dg.iax.infoElements.RRPktsIE;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-call state machine with one worker thread that handles received frames and sends queued
 * outgoing ones, so sequence counters change only on that thread.
 */
public class Call implements Runnable {
	/**
	 * Schedules a resend of an unacknowledged full frame after the peer round trip, doubling the
	 * round trip on each timeout; after 4 timeouts the call is invalidated.
	 */
	class Retransmission implements Runnable {
		private FullFrame frame;
		private int remainingRetries = Peer.RETRIES;
		private ScheduledFuture task;

		public Retransmission(FullFrame frame) {
			this.frame = frame;
			task = scheduler.schedule(this, peer.roundTrip,
					TimeUnit.MILLISECONDS);
			// Keyed by outSeqno, which wraps at 255, so an older entry with the same number is
			// replaced.
			retransmissions.put(frame.outSeqno, this);
		}

		public void cancel() {
			task.cancel(true);
			logger.log(Level.FINE, "Cancelando reenvio do frame c/ OSeqno "
					+ frame.outSeqno, loggerId);
			retransmissions.remove(frame.outSeqno);
		}

		public void resend() {
			logger.log(Level.WARNING, "Reenviando manualmente frame c/ OSeqno "
					+ frame.outSeqno, loggerId);
			task.cancel(true);
			frame.retransmitted = true;
			task = scheduler.schedule(this, peer.roundTrip,
					TimeUnit.MILLISECONDS);
			// The frame goes again as it was sent, with its own OSeqno and timestamp
			peer.send(frame);
		}

		/**
		 * The timeout path marks the frame retransmitted, reschedules itself and passes the frame to
		 * the peer again; here the wait doubles, e.g. 100 ms becomes 200, 400, 800, 1600.
		 */
		public void run() {
			if (remainingRetries > 0) {
				logger.log(Level.WARNING,
						"Reenviando automaticamente frame c/ OSeqno "
								+ frame.outSeqno, loggerId);
				remainingRetries--;
				frame.retransmitted = true;
				// This doubles the shared peer round trip, so it also lengthens the timers of
				// every other call on the same peer until a PONG measures it again.
				peer.roundTrip *= 2;
				task = scheduler.schedule(this, peer.roundTrip,
						TimeUnit.MILLISECONDS);
				peer.send(frame);
			} else {
				logger.log(
						Level.SEVERE,
						"O frame c/ OSeqno"
								+ frame.outSeqno
								+ " expirou o n\u00famero de tentativas de reenvio. Invalidando chamada...",
						loggerId);
				invalidate();
			}
		}
	}
	public class NetStat {
		/** Número de frames recebidos foram descartados pelo Call, 
		 * contendo ou não mensagem IAX.*/
		public long framesDropped;
		/** Número de frames enviados. */
		public long framesSent;
		/** Número de frames recebidos fora de ordem. */
		public long framesOutOfOrder;
		/** Número de frames recebidos. */
		public long framesReceived;
		/** Número de frames perdidos. */
		public int framesLost;

		/** Ultimo jitter registrado */
		public int jitter;
		/** Último atraso (delay) registrado */
		public int delay;
		/** Último lag registrado */
		public int lag;
		/** Último número de frames descartados informado pelo peer na
		 * mensagem PONG. */
		public long remoteDropped;
		/** Número de frames recebidos fora de ordem informado pelo peer
		 * na mensagem PONG. */
		public long remoteOutOfOrder;
		/** Último jitter remoto registrado*/
		public long remoteJitter;
		/** Último número de frames recebidos informado pelo peer na mensagem
		 * PONG. */
		public long remotePkts;
		/** Último atraso (delay) remoto registrado */
		public int remoteDelay;
		/** Último número de frames perdidos informado pelo peer na
		 * mensagem PONG. */
		public int remoteLossCount;
		/** Último percentual de erro remoto registrado */
		public int remoteLossPercent;
	}
	
	protected Logger logger;
	protected String loggerId;
	public NetStat netStat = new NetStat();
	protected Peer peer;
	private volatile BlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
	private long initialTimestamp = -1;
	private ScheduledFuture invalTask;
	private long lastMeasureTime;
	private long lastMeasureTimestamp;
	private long lastSentTimestamp;
	private long lastSentVoiceTimestamp;
	private int localCallNo;
	private int nextIncomingSeqno;
	private int nextOutgoingSeqno;
	private ScheduledFuture pingTask;
	private int remoteCallNo = 0;
	private ConcurrentHashMap<Integer, Retransmission> retransmissions = new ConcurrentHashMap<Integer, Call.Retransmission>();
	private boolean resetVoiceTimestamp = true;
	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(
			1, new ThreadPoolExecutor.DiscardPolicy());

	/** Chamada foi invalidada e aguarda o timeout para ser finazilida */
	private volatile boolean inval = false;
	private volatile boolean run = true;
	/** Peer enviou POKE */
	private boolean poked;
	/** Frames enviados aguardando ACK, indexados pelo timestamp */
	private ConcurrentHashMap<Long, FullFrame> waitingAck = new ConcurrentHashMap<Long, FullFrame>();

	private Thread thread;

	Call(Peer peer, int localCallNo) {
		this.peer = peer;
		this.localCallNo = localCallNo;
		initialTimestamp = System.currentTimeMillis();
		// Every call shares one logger name, and loggerId tells calls apart.
		logger = Logger.getLogger("com.dg.iax.Call");
		loggerId = String.format("0x%04X", localCallNo);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Incrementa o número de seqüência de entrada, voltando a 0 após 255.
	 * Frames IAX especiais (subclasses 4, 10, 18, 23 e 24) não têm o seu
	 * número de seqüência de entrada incrementado.
	 */
	private void incISeqno(FullFrame frame) {
		// Type 6 subclasses 4, 10, 18, 23 and 24 must match the set that send() treats as special,
		// or the two sides' sequence numbers drift apart.
		if (frame.type() != 6
				|| (frame.subclass != 4
						&& frame.subclass != 10
						&& frame.subclass != 23
						&& frame.subclass != 24
						&& frame.subclass != 18)) {
			logger.log(Level.FINE,
					String.format("(%s) Incrementando ISeqno", frame), loggerId);
			nextIncomingSeqno++;
			// Sequence numbers are 8 bits: 255 wraps to 0.
			if (nextIncomingSeqno > 255) {
				nextIncomingSeqno = 0;
			}
		}
	}

	
	/**
	 * Marca frames como confirmados pelo outro lado, cancelando seu
	 * reenviamento.
	 */
	private void stopRetransmissions(int inSeqno) {
		logger.log(Level.FINE,
				String.format(
						"Parando retransmiss\u00e3o de frames c/ OSeqno < %d", inSeqno),
				loggerId);
		// Walks down from inSeqno-1, past 0 to 255, and stops at the first gap, on the assumption
		// that lower numbers were already acknowledged.
		for (int i = (inSeqno + 255) % 256;; i = (i + 255) % 256) {
			Retransmission r = retransmissions.get(i);
			if (r != null) {
				r.cancel();
			} else {
				return;
			}
		}
	}

	/**
	 * Retorna o timestamp atual, correspondente ao tempo decorrido em
	 * milisegundos desde <code>initialTimestamp</code>. Se o último timestamp
	 * enviado for maior que o atual, o último é incrementado para
	 * corresponder a um frame futuro.
	 * 
	 * @return Timestamp atual em milisegundos.
	 */
	private long timestamp() {
		long timestamp = (System.currentTimeMillis() - initialTimestamp);
		// Keeps timestamps strictly increasing: if the clock lags the last sent value of 500, the
		// next result is 501.
		if (timestamp < lastSentTimestamp) {
			lastSentTimestamp += 1;
		} else {
			lastSentTimestamp = timestamp;
		}
		return lastSentTimestamp;
	}

	/**
	 * Retorna o timestamp para mensagens Voice. Se
	 * <code>resetVoiceTimestamp</code> estiver ativo, é reiniciado com o
	 * timestamp atual; caso contrário, é incrementado em 20ms.
	 * 
	 * @return Timestamp atual em milisegundos.
	 */
	private long voiceTimestamp() {
		if (resetVoiceTimestamp) {
			resetVoiceTimestamp = false;
			lastSentVoiceTimestamp = timestamp();
			logger.log(Level.INFO,
					"Timestamp de \u00e1udio reiniciado para "
							+ lastSentVoiceTimestamp, loggerId);
		} else {
			// Each voice frame advances 20 ms regardless of wall clock, e.g. 1000 gives 1020 and
			// then 1040.
			lastSentVoiceTimestamp += 20;
		}
		// Full frames sent later continue from the voice timestamp and never go back before it.
		lastSentTimestamp = lastSentVoiceTimestamp;
		return lastSentVoiceTimestamp;
	}

	protected final long initialTimestamp() {
		return initialTimestamp;
	}
	
	/**
	 * Invalida a chamada, desativando os pings e agendando o seu encerramento
	 * em 30 segundos.
	 */
	protected final void invalidate() {
		logger.log(Level.INFO, "Invalidando chamada", loggerId);
		if (pingTask != null) {
			pingTask.cancel(true);
		}
		inval = true;
		// The call stays alive 30 seconds after invalidation so late frames can still be answered
		// with INVAL.
		invalTask = scheduler.schedule(new Runnable() {
			public void run() {
				stop();
			}
		}, 30, TimeUnit.SECONDS);
	}

	protected final long lastSentTimestamp() {
		return lastSentTimestamp;
	}

	/**
	 * Processa mensagens de ACK, invalidando a chamada quando confirmam
	 * certos frames que aguardavam ACK.
	 */
	protected void processAck(IAXFrame frame) {
		FullFrame ff = waitingAck.remove(frame.timestamp);
		if (ff != null) {
			// Case 3 falls through on purpose: an ACKed PONG ends the call only when it answered a
			// POKE.
			switch (ff.subclass) {
			case 3:
				if (!poked) {
					return;
				}
			case 5:
			case 6:
			case 16:
				invalidate();
				break;
			}
		}
	}

	protected void processInval() {
		stop();
	}

	protected void processLagRP(IAXFrame frame) {
		send(FrameComposer.ack(frame.timestamp));
		// Only the reply to the last LAGRQ or PING is measured; the reset to 0 differs from the -1
		// used for PONG.
		if (frame.timestamp == lastMeasureTimestamp) {
			lastMeasureTimestamp = 0;
			// The cast to short truncates lags above 32767 ms.
			netStat.lag = (short) (System.currentTimeMillis() - lastMeasureTime);
			logger.log(Level.FINER, "Lag: " + netStat.lag, loggerId);
		} else {
			logger.log(Level.WARNING,
					"LAGRP recebido sem envio de LAGRQ. Ignorando...", loggerId);
			netStat.framesDropped++;
		}
	}

	protected void processLagRQ(IAXFrame frame) {
		send(FrameComposer.lagResponse(frame.timestamp));
	}

	/**
	 * Processa mensagens Voice.
	 */
	protected void processMiniFrame(MiniFrame frame) {

	}

	/**
	 * Processa mensagens Full Frame.
	 * 
	 * @param frame
	 *            Full Frame recebido.
	 */
	protected void processFullFrame(FullFrame frame) {
		if (frame.type() == 6) {
			switch (frame.subclass) {
			case 2:
				processPing();
				break;
			case 30:
				processPoke((IAXFrame) frame);
				break;
			case 3:
				processPong((IAXFrame) frame);
				break;
			case 4:
				processAck((IAXFrame) frame);
				break;
			case 10:
				processInval();
				break;
			case 11:
				processLagRQ((IAXFrame) frame);
				break;
			case 33:
				processUnsupport((IAXFrame) frame);
				break;
			case 18:
				processVnak((IAXFrame) frame);
				break;
			case 12:
				processLagRP((IAXFrame) frame);
				break;
			default:
				unsupported((IAXFrame) frame);
			}
		} else {
			logger.log(Level.WARNING, "Recebido frame n\u00e3o implementado",
					loggerId);
			netStat.framesDropped++;
			send(FrameComposer.ack(frame.timestamp));
		}

	}

	protected void processPing() {
		// Integer division runs first, so 3 lost of 200 sent gives 1 and round() changes nothing.
		int lossPercent = Math
				.round((netStat.framesSent > 0) ? netStat.framesLost * 100
						/ netStat.framesSent : 0);
		send(FrameComposer.pong(lossPercent, netStat.framesLost,
				netStat.framesReceived, netStat.delay, netStat.framesDropped,
				netStat.framesOutOfOrder));
	}

	protected void processPoke(IAXFrame frame) {
		poked = true;
		send(FrameComposer.pong());

	}

	private void processPong(IAXFrame frame) {
		send(FrameComposer.ack(frame.timestamp));
		if (frame.timestamp == lastMeasureTimestamp) {
			lastMeasureTimestamp = -1;
			peer.roundTrip = (int) (System.currentTimeMillis() - lastMeasureTime);
			RRJitterIE jitter = (RRJitterIE) frame.getIEByType(InfoElement.RR_JITTER);
			if (jitter != null) {
				netStat.remoteJitter = jitter.count();
				logger.log(Level.FINER,
						"Remote Jitter: " + netStat.remoteJitter, loggerId);
			}
			RRLossIE loss = (RRLossIE) frame.getIEByType(InfoElement.RR_LOSS);
			if (loss != null) {
				netStat.remoteLossPercent = loss.percent();
				netStat.remoteLossCount = loss.count();
				logger.log(Level.FINER, "Remote Loss Percent: "
						+ netStat.remoteLossPercent, loggerId);
				logger.log(Level.FINER, "Remote Loss Count: "
						+ netStat.remoteLossCount, loggerId);
			}
			RRPktsIE pkts = (RRPktsIE) frame.getIEByType(InfoElement.RR_PKTS);
			if (pkts != null) {
				netStat.remotePkts = pkts.count();
				logger.log(Level.FINER, "Remote Received Frames: "
						+ netStat.remotePkts, loggerId);
			}
			RRDelayIE delay = (RRDelayIE) frame.getIEByType(InfoElement.RR_DELAY);
			if (delay != null) {
				netStat.remoteDelay = delay.delay();
				logger.log(Level.FINER, "Remote Delay: " + netStat.remoteDelay,
						loggerId);
			}
			RRDroppedIE dropped = (RRDroppedIE) frame.getIEByType(InfoElement.RR_DROPPED);
			if (dropped != null) {
				netStat.remoteDropped = dropped.count();
				logger.log(Level.FINER, "Remote Dropped: "
						+ netStat.remoteDropped, loggerId);
			}
			RROooIE ooo = (RROooIE) frame.getIEByType(InfoElement.RR_OOO);
			if (ooo != null) {
				netStat.remoteOutOfOrder = ooo.count();
				logger.log(Level.FINER, "Remote Out of Order: "
						+ netStat.remoteOutOfOrder, loggerId);
			}
		} else {
			logger.log(Level.WARNING,
					"PONG recebido sem envio de PING ou POKE. Ignorando...",
					loggerId);
			netStat.framesDropped++;
		}
	}

	/**
	 * Processa mensagem UNSUPPORT.
	 */
	protected void processUnsupport(IAXFrame frame) {
		send(FrameComposer.ack(frame.timestamp));
		IAXUnknownIE iaxUnknown = (IAXUnknownIE) frame.getIEByType(InfoElement.IAX_UNKNOWN);
		if (iaxUnknown != null) {
			logger.log(Level.WARNING, String.format(
					"O peer n\u00e3o implementa a mensagem 0x%02X",
					iaxUnknown.subclass()), loggerId);
		} else {
			logger.log(Level.WARNING,
					"O peer n\u00e3o implementa uma mensagem enviada", loggerId);
		}
	}

	protected void processVnak(IAXFrame frame) {
		// Resends every still-pending frame from the peer's expected number up to the next one,
		// past 255 to 0.
		for (int i = frame.inSeqno; i != nextOutgoingSeqno; i = (i + 1) % 256) {
			Retransmission retransmission = retransmissions.get(i);
			if (retransmission != null) {
				retransmission.resend();
			}
		}

	}

	protected void schedulePings() {
		if (pingTask == null) {
			pingTask = scheduler.scheduleAtFixedRate(new Runnable() {
				public void run() {
					process(FrameComposer.ping());
				}
			}, 30, 30, TimeUnit.SECONDS);
		}
	}

	protected final void send(Frame frame) {
		frame.sourceCallNo = localCallNo;
		if (frame instanceof MiniFrame) {
			((MiniFrame) frame).timestamp = (int) (voiceTimestamp() & 0xFFFF);
		} else {
			FullFrame fullFrame = (FullFrame) frame;
			fullFrame.destinationCallNo = remoteCallNo;
			boolean special = false;
			if (fullFrame.type() == 6) {
				// Frames especiais não incrementam o OSeqno nem são retransmitidos
				special = fullFrame.subclass == 4
						|| fullFrame.subclass == 10
						|| fullFrame.subclass == 23
						|| fullFrame.subclass == 24
						|| fullFrame.subclass == 18;
				// POKE, LAGRP and ACK keep the timestamp already set on the frame, since the peer
				// matches replies by timestamp.
				if (!(fullFrame.subclass == 30
						|| fullFrame.subclass == 12 || fullFrame.subclass == 4)) {
					fullFrame.timestamp = timestamp();
				}
				switch (fullFrame.subclass) {
				case 3:
				case 5:
				case 6:
				case 16:
					// waitingAck is keyed by timestamp, and timestamp() keeps those values unique.
					waitingAck.put(fullFrame.timestamp, fullFrame);
					break;
				case 2:
				case 11:
					lastMeasureTime = System.currentTimeMillis();
					lastMeasureTimestamp = fullFrame.timestamp;
					break;
				}
			} else if (fullFrame.type() == 2) {
				fullFrame.timestamp = voiceTimestamp();
			} else {
				fullFrame.timestamp = timestamp();
			}

			// Sequence numbers are stamped before the increment, so a special frame carries the
			// same OSeqno as the next normal frame.
			fullFrame.inSeqno = nextIncomingSeqno;
			fullFrame.outSeqno = nextOutgoingSeqno;
			if (!special) {
				logger.fine(String.format("(%s) Incrementando OSeqno", frame));
				nextOutgoingSeqno++;
				if (nextOutgoingSeqno > 255) {
					nextOutgoingSeqno = 0;
				}
				// The constructor registers itself, so the object needs no reference kept here.
				new Retransmission(fullFrame);
			}
		}
		netStat.framesSent++;
		peer.send(frame);
	}

	protected final void unsupported(IAXFrame frame) {
		netStat.framesDropped++;
		logger.log(Level.WARNING, String.format(
				"Recebido IAX Frame n\u00e3o implementado (0x%02X)",
				frame.subclass), loggerId);
		send(FrameComposer.unsupported(frame.subclass));
	}

	final void process(Frame frame) {
		frames.add(frame);
	}

	final void stop() {
		run = false;
		thread.interrupt();
		peer.remove(this);
		scheduler.shutdownNow();
	}

	public final int localCallNo() {
		return localCallNo;
	}

	public final int remoteCallNo() {
		return remoteCallNo;
	}

	final void remoteCallNo(int callNo) {
		this.remoteCallNo = callNo;
	}

	public final void run() {
		while (run) {
			try {
				Frame frame = frames.take();
				if (frame.received()) {
					netStat.framesReceived++;
					if (!inval) {
						/* Tratando Mini Frames */
						if (frame.type() == 0) {
							logger.log(Level.INFO, "Recebido Mini Frame",
									loggerId);
							processMiniFrame((MiniFrame) frame);
						} else {
							FullFrame fullFrame = (FullFrame) frame;
							// ACK by inSeqno runs even on out-of-order frames, so their
							// acknowledgements still count.
							stopRetransmissions(fullFrame.inSeqno);
							if (fullFrame.outSeqno == nextIncomingSeqno) {
								logger.log(Level.INFO, "Recebido "
										+ fullFrame.toString(), loggerId);
								incISeqno(fullFrame);
								processFullFrame(fullFrame);
							} else if ((fullFrame.outSeqno > nextIncomingSeqno)
									&& fullFrame.retransmitted) {
								logger.log(
										Level.WARNING,
										String.format(
												"Recebido %s retransmitido com OSeqno %d enquanto esperava por %d",
												fullFrame,
												fullFrame.outSeqno,
												nextIncomingSeqno), loggerId);
								netStat.framesDropped++;
								netStat.framesOutOfOrder++;
								send(FrameComposer.vnak());
							} else {
								logger.log(
										Level.WARNING,
										String.format(
												"Recebido %s fora de ordem. Ignorando...",
												fullFrame), loggerId);
								netStat.framesDropped++;
								netStat.framesOutOfOrder++;
							}
						}
					} else {
						logger.log(Level.WARNING,
								"Recebido %s c/ chamada inv\u00e1lida", loggerId);
						netStat.framesDropped++;
						send(FrameComposer.inval());
					}
				} else {
					logger.log(Level.INFO, "Enviando " + frame.toString(),
							loggerId);
					send(frame);
				}
			} catch (InterruptedException e) {
				// stop() interrupts take(); only an interrupt while still running is logged as an
				// error.
				if (run) {
					logger.log(Level.SEVERE, e.getMessage(), loggerId);
				}
			}
		}
	}
}
