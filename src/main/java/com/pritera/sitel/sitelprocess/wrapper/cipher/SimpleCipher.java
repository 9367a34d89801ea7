package com.pritera.sitel.sitelprocess.wrapper.cipher;

import java.util.Base64;

/**
 * desencripta el password del proxy guardado en la configuracion
 * (texto en base64, generado con: printf %s password | base64)
 */
public class SimpleCipher {

	public static String decrypt(String s) {
		return new String(Base64.getDecoder().decode(s.trim()));
	}
}
