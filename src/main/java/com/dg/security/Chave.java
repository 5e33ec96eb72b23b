package com.dg.security;

public class Chave {
	
	/**
	 * Método que utiliza a string geradora para
	 * criar uma chave em formato string (####-####-####-####) onde # 
	 * pode ser qualquer caractere alfanumérico maiusculo.<br>
	 * O algoritmo garante que para os mesmos dados de entrada a chave 
	 * gerada será sempre a mesma.<br>
	 * @return Chave gerada a partir dos dados passados
	 */
	public static String gerar(String gerador) {
        // Arithmetic on char wraps modulo 65536, and that wrap is what mixes the bits, so keep
        // these as char.
        char[] chave = new char[4];
        char[][] chaveStr = new char[4][4];

		// Valor inicial da chave
        for (int i=0; i < 4; i++) {
            chave[i] = 0x5555;
        }
		
		// Mistura cada caractere da string geradora na chave
        for (int i=0; i < gerador.length(); i++) {
            char chaveA, chaveB;
            chaveA = (char)(gerador.charAt(i) ^ 0x55);
            chaveA = (char)(chaveA * gerador.charAt(i));
            chaveA = (char)(chaveA & 0xFF);
            chaveA = (char)(chaveA << 8);
            chaveB = (char)(gerador.charAt(i) ^ 0xAA);
            chaveB = (char)(chaveB * gerador.charAt(i));
            chaveB = (char)(chaveB & 0xFF);
            chaveA = (char)(chaveA | chaveB);
            chave[0] = (char)((chave[0]^chaveA)+chave[0]);
            chave[1] = (char)((chave[1]^chave[0])+chave[1]);
            chave[2] = (char)((chave[2]^chave[1])+chave[0]);
            chave[3] = (char)((chave[3]^chave[2])+(chave[1]^chave[0]));
        }
		
        for (int i=0; i < 4; i++) {
            char chaveA = chave[i];
            // A remainder from 10 to 35 becomes 'A' to 'Z' (64 + 10 - 9 = 65 = 'A', 64 + 35 - 9 =
            // 90 = 'Z'). Otherwise the else branch gives '0' to '8' from the value modulo 9.
            if ((chaveA % 36) > 9) {
                chaveStr[i][0] = (char)(64+((chaveA % 36)-9));
            } else {
                chaveStr[i][0] = (char)(48+(chaveA % 9));
            }
            if (((chaveA % 128) % 36) > 9) {
                chaveStr[i][1] = (char)(64+(((chaveA % 128) % 36)-9));
            } else {
                chaveStr[i][1] = (char)(48+(chaveA % 9));
            }
            if (((chaveA / 256) % 36) > 9) {
                chaveStr[i][2] = (char)(64+(((chaveA / 256) % 36)-9));
            } else {
                chaveStr[i][2] = (char)(48+(chaveA % 9));
            }
            if (((chaveA / 36) % 36) > 9) {
                chaveStr[i][3] = (char)(64+(((chaveA / 36) % 36)-9));
            } else {
                chaveStr[i][3] = (char)(48+(chaveA % 9));
            }
        }
		
		// Monta a string com o conteúdo dos 16 caracteres da chave
        String retorno;
        // Four groups of four characters are joined with '-', giving 19 characters in all.
        retorno = String.valueOf(chaveStr[0]) + "-";
        retorno = retorno + String.valueOf(chaveStr[1]) + "-";
        retorno = retorno + String.valueOf(chaveStr[2]) + "-";
        retorno = retorno + String.valueOf(chaveStr[3]);
		
        return retorno;
	}
	
}
