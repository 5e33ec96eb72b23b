package com.dg.iax;

import com.dg.audio.codec.Codec;
import com.dg.audio.codec.Linear;
import com.dg.audio.codec.ULaw;

/**
 * Codec bit flags; each is a distinct power of two so they can be combined in a capability mask.
 */
public class MediaFormats {
	/** Codec aceito: ITU G.723.1 compressed Voice */
	public static final int G723 = 1;
	/** Codec aceito: GSM compression */
	public static final int GSM = 2;
	/** Codec aceito: Native G.711 u-law voice */
	public static final int ULAW = 4;
	/** Codec aceito: Native G.711 a-law voice ("European") */
	public static final int ALAW = 8;
	/** Codec aceito: ADPCM (G.726, 32kbps, untranscoded) */
	public static final int G726 = 16;
	/** Codec aceito: ADPCM (IMA) */
	public static final int ADPCM = 32;
	/** Codec aceito: Raw mono signed linear (8000 Hz, 16 bits) */
	public static final int LIN16 = 64;
	/** Codec aceito: LPC10 voice compression */
	public static final int LPC10 = 128;
	/** Codec aceito: ITU G.729a Compressed Voice */
	public static final int G729 = 256;
	/** Codec aceito: Speex voice compression */
	public static final int SPEEX = 512;
	/** Codec aceito: iLBC voice compression */
	public static final int ILBC = 1024;
	
	
	/**
	 * Only uLaw and 16-bit linear have codec objects; any other value, including combined flags,
	 * returns null.
	 */
	public static Codec codec(long codec) {
		if (codec == ULAW) {
			return new ULaw();
		} else if (codec == LIN16) {
			return new Linear();
		} 
		return null;
	}

	public static String codecName(int codec) {
		switch (codec) {
		case G723:
			return "G.723.1";
		case GSM:
			return "GSM";
		case LPC10:
			return "LPC10";
		case ILBC:
			return "ILBC";
		case SPEEX:
			return "Speex";
		case ULAW:
			return "uLaw";
		case ALAW:
			return "aLaw";
		case G726:
			return "G.726";
		case ADPCM:
			return "ADPCM";
		case LIN16:
			return "Signed Linear 16bis";
		case G729:
			return "G.729";
		default:
			// Unknown or combined flags fall through to here instead of failing.
			return "Unknown (" + codec + ") Codec";
		}
	}
}
