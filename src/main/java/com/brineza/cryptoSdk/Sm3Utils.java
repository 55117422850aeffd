/*
 * Computes SM3 digests and HMAC-SM3 tags over whole byte arrays in one shot, with a new digest
 * object per call so the static methods share no state.
 */
package com.brineza.cryptoSdk;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class Sm3Utils {

	//SM3杂凑，输出32字节
	public static byte[] hash(byte[] data){
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	//HMAC-SM3，输出32字节
	public static byte[] hmac(byte[] key, byte[] data){
		HMac hmac = new HMac(new SM3Digest());
		// HMAC takes a key of any length; a key longer than SM3's 64-byte block is hashed first.
		hmac.init(new KeyParameter(key));
		hmac.update(data, 0, data.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}
}
