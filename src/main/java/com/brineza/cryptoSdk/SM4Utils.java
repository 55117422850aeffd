/*
 * Runs SM4 in CBC mode with a key and IV fixed at construction, optionally with PKCS7 padding.
 * Both public methods go through one private routine that builds a new cipher on every call.
 * Chaining state therefore never carries from one call into the next, and each call starts again
 * from the stored IV.
 */
package com.brineza.cryptoSdk;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SM4Utils {

	private byte[] key = null;
	private byte[] iv = null;
	/**
	 * When false, input must be a whole number of 16-byte blocks, otherwise doFinal throws and the
	 * caller gets null.
	 */
	private boolean isPadding = false;

	public SM4Utils(byte[] key, byte[] iv, boolean isPadding){
		this.key = key;
		this.iv = iv;
		this.isPadding = isPadding;
	}

	//SM4-CBC加密，每次从构造时的iv开始；失败返回null
	public byte[] encryptData_CBC(byte[] data){
		return crypt(true, data);
	}

	//SM4-CBC解密，每次从构造时的iv开始；失败返回null
	public byte[] decryptData_CBC(byte[] data){
		return crypt(false, data);
	}

	private byte[] crypt(boolean forEncryption, byte[] data){
		try {
			// A fresh engine and CBC wrapper per call is what resets the chain to the stored IV.
			BlockCipher cbc = CBCBlockCipher.newInstance(new SM4Engine());
			BufferedBlockCipher cipher = isPadding ? new PaddedBufferedBlockCipher(cbc, new PKCS7Padding())
					: new DefaultBufferedBlockCipher(cbc);
			cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
			// getOutputSize is an upper bound: with padding, a 7-byte input encrypts to 16 bytes
			// and a 16-byte input to 32.
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			// doFinal flushes the last buffered block and adds or strips padding; adding its count
			// makes len the true output length.
			len += cipher.doFinal(out, len);
			// Trimming is needed on decrypt, where the size bound still counts padding bytes that
			// doFinal removed.
			return Arrays.copyOf(out, len);
		} catch (Exception e) {
			return null;
		}
	}
}
