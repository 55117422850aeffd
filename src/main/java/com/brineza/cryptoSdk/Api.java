/*
 * Api encrypts byte arrays and files with keys protected by a base key that genBk derives through
 * PRF and KDF from fixed label, seed, count and secret inputs. A random 16-byte content key is
 * encrypted under the first 16 base-key bytes and a random IV; GenerateKey hands it out as Base64
 * of IV plus encrypted key, which getcpk unwraps for EncryptData and DecryptData. EncryptFile
 * writes a 39-byte header (pad flag, magic, version, IV, encrypted key) followed by 1 MiB chunks,
 * and the three decrypt entry points read that header back to write a file, fill an in-memory
 * stream, or return one chunk per call with progress kept in map. FileEnc and FileDec use a
 * separate Base64 string format with a hash check and write scratch values into shared instance
 * fields.
 */
package com.brineza.cryptoSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.util.encoders.Base64Encoder;

public class Api {

	/**
	 * Per-file read state for DecryptFileOnce: the unwrapped content key, the IV, whether the last
	 * chunk uses the padding instance, the next byte to read and the total file size.
	 */
	private class FileDef{
		private byte[] iv = null;
		private byte[] key = null;
		private boolean pad = false;
		private long offset = 0;
		private long length = 0;

		public FileDef(){
			// Fixed 16-byte buffers; setKey and setIv copy into them, so a source longer than 16
			// bytes makes System.arraycopy throw.
			this.iv = new byte[16];
			this.key = new byte[16];
			Arrays.fill(iv, (byte)0);
			Arrays.fill(key, (byte)0);
		}

		public boolean isPad() {
			return pad;
		}

		public void setPad(boolean pad) {
			this.pad = pad;
		}

		public void setKey(byte[] key){
			System.arraycopy(key, 0, this.key, 0, key.length);
		}

		public void setIv(byte[] iv){
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
		}

		public void setOffset(long offset) {
			this.offset = offset;
		}

		public void setLength(long length){this.length = length; }

		public byte[] getIv() {
			return iv;
		}

		public byte[] getKey() {
			return key;
		}

		public long getLength() {return length; }

		public long getOffset() { return offset; }
	}

	//基础密钥的秘密值：用系统属性com.brineza.cryptoSdk.BkSecret设置，未设置时为内置值
	private final String BkSecret = System.getProperty("com.brineza.cryptoSdk.BkSecret", "aabbccdd");

	/**
	 * Label, count and seed all feed genBk, so changing any of them changes the base key, and
	 * protection keys and files made before can no longer be unwrapped.
	 */
	private final String BkLabel  = "base.key";

	/**
	 * Number of 32-byte PRF slices KDF XORs together; 10 makes genBk request 320 bytes.
	 */
	private final int BkCount = 10;

	private final String BkSeed = "11223344";
	
	//魔数
	private final String magic = "enst";
	//版本号
	private byte version_major = 0x01;
	private byte version_minor = 0x00;
	/**
	 * Scratch fields overwritten by each FileEnc call.
	 */
	private byte[] iv = new byte[16];
	private byte[] cpk = new byte[16];
	private byte[] cpk_c = null;
	private byte[] cipher = null;
	private byte[] mac = null;
	/**
	 * Keyed by the exact file name string passed to DecryptFileOnce; entries are added but never
	 * removed in this class.
	 */
	private Map<String,FileDef> map = new HashMap<String, FileDef>();

	//伪随机函数，一般使用唯一标记或者随机数作为标签，n指需要生成多少位
	private byte[] PRF(byte[] key,byte[] in,int n){
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer strOut = new StringBuffer();
		// One HMAC round per 32 bytes, rounded up: KDF passes n=320, giving trip=10.
		int trip  = (n+31)/32;
		byte[] An = null;
		byte[] out = null;
		// Chained like an HMAC expansion: A1=hmac(key,in), Ai=hmac(key,A(i-1)), and each round
		// emits hmac(key, Ai followed by in).
		for(int i=0;i<trip;i++){
			if(i==0){
				An = Sm3Utils.hmac(key, in);
			}
			else{
				An = Sm3Utils.hmac(key, An);
			}

			stringBuffer.delete(0,stringBuffer.length());
			stringBuffer.append(Util.byteToHex(An));
			stringBuffer.append(Util.byteToHex(in));
			// The hex round trip only concatenates the bytes of An and in.
			out = Sm3Utils.hmac(key, Util.hexStringToBytes(stringBuffer.toString()));
			strOut.append(Util.byteToHex(out));
		}
		
		// Output is trip HMAC outputs back to back; KDF slices it in 32-byte steps, so it relies
		// on each HMAC output being 32 bytes.
		return  Util.hexStringToBytes(strOut.toString());
	}
	
	//按位异或
	private byte[] xor(byte[] a,byte[] b){
		// Only the first 32 bytes are combined; both inputs must hold at least 32.
		byte[] c = new byte[32];
		for(int i=0;i<32;i++){
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	//密钥派生算法，使用密钥（秘密值）,标签label和随机数seed生成秘钥,需要生成多少个密钥
	private byte[] KDF(int n,byte[] key,String label,byte[] in){
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(label);
		// in is turned into a String with the default charset and back to bytes on the next line.
		stringBuffer.append(new String(in));

		LogUtil.Log("KDF = " + Arrays.toString(stringBuffer.toString().getBytes()));
		byte[] out = PRF(key,stringBuffer.toString().getBytes(),n*32);
		byte[] temp = new byte[32];
		System.arraycopy(out,0,temp,0,32);
		byte[] c = new byte[32];
		// Folds the PRF output into one 32-byte value: with n=10, slice 0 is XORed with slices 1
		// through 9.
		for(int i=1;i<n;i++){
			System.arraycopy(out,i*32,c,0,32);
			temp = xor(temp, c);
		}
		return temp;
	}

	private byte[] genBk(){
		// Returns 32 bytes; every caller keeps only the first 16 as the block-cipher key.
		return KDF(BkCount,BkSecret.getBytes(),BkLabel,BkSeed.getBytes());
	}

	private String encode(byte[] src){
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			Base64Encoder base64Encoder = new Base64Encoder();
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Output is plain Base64 text; on an exception the stack trace is printed and whatever
			// was written so far is returned.
			base64Encoder.encode(src,0,src.length, byteArrayOutputStream);
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return byteArrayOutputStream == null ? null:byteArrayOutputStream.toString();
	}

	private byte[] decode(String src){
		Base64Encoder base64Encoder = new Base64Encoder();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			// Decoding errors are printed, not thrown, so a bad string yields a short or empty
			// array that callers must length-check.
			base64Encoder.decode(src, byteArrayOutputStream);
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toByteArray();
	}

	private String FileEnc(byte[] in){
		if(null == in)
			return null;

		byte[] magic_b = magic.getBytes();
		byte[] out = null;
		byte[] cipher = null;
		byte[] head = null;
		byte[] content = null;
		byte[] tail     = null;
		
		int offset = 0;
		Random random = new SecureRandom();
		// Fresh random IV and content key per call, stored in the instance fields.
		random.nextBytes(iv);
		random.nextBytes(cpk);
		
		if(version_major == 0x01 && version_minor == 0x00){
			byte[] bk = new byte[16];
			mac = new byte[32];

			// The content key is wrapped under the base key with the non-padding instance, so its
			// 16-byte output is kept as cpk_c.
			System.arraycopy(genBk(), 0, bk, 0, 16);

			SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
			cpk_c = new byte[16];
			System.arraycopy(sm4Utils.encryptData_CBC(cpk),0,cpk_c,0,16);
			SM4Utils sm4UtilsData = new SM4Utils(cpk, iv, true);
			cipher = sm4UtilsData.encryptData_CBC(in);
			

			// Header is 4 magic + 2 version + 16 IV + 16 wrapped key = 38 bytes; the tail is the
			// 32-byte hash.
			head = new byte[magic_b.length + 2 + iv.length + cpk_c.length];
			content = new byte[cipher.length];
			tail = new byte[mac.length];
			out = new byte[magic_b.length + 2 + iv.length + cpk_c.length + cipher.length + mac.length];
			// Hash input matches the header layout but holds the unwrapped key and the plaintext,
			// so FileDec can only check it after decrypting.
			byte[] calc = new byte[magic_b.length + 2 + iv.length + cpk_c.length + in.length];

			System.arraycopy(magic_b, 0, out, offset, magic_b.length);
			System.arraycopy(magic_b, 0, head, offset, magic_b.length);
			System.arraycopy(magic_b, 0, calc, offset, magic_b.length);
			
			offset +=magic_b.length;
			out[offset] = version_major;
			head[offset] = version_major;
			calc[offset] = version_major;
			
			offset +=1;
			out[offset] = version_minor;
			head[offset] = version_minor;
			calc[offset] = version_minor;
			
			offset +=1;
			System.arraycopy(iv, 0, out, offset, iv.length);
			System.arraycopy(iv, 0, head, offset, iv.length);
			System.arraycopy(iv, 0, calc, offset, iv.length);
			
			offset +=iv.length;
			System.arraycopy(cpk_c, 0, out, offset, cpk_c.length);
			System.arraycopy(cpk_c, 0, head, offset, cpk_c.length);
			System.arraycopy(cpk, 0, calc, offset, cpk.length);
			
			offset +=cpk_c.length;
			System.arraycopy(cipher, 0, out, offset, cipher.length);
			System.arraycopy(cipher, 0, content, 0, cipher.length);
			System.arraycopy(in, 0, calc, offset, in.length);
			
			offset +=cipher.length;
			System.arraycopy(Sm3Utils.hash(calc), 0, mac, 0, mac.length);
			System.arraycopy(mac, 0, out, offset, mac.length);
			System.arraycopy(mac, 0, tail, 0, mac.length);
		}
		else{
			cpk_c = new byte[112];
			mac = new byte[64];
			out = new byte[magic_b.length + 2 + iv.length + cpk_c.length + cipher.length + mac.length];
		}
		
		// 38 header bytes encode to 52 Base64 characters and 32 tail bytes to 44, the fixed cut
		// points FileDec uses.
		String headStr = encode(head);
		String tailStr = encode(tail);
		String contentStr = encode(content);

		return headStr+contentStr+tailStr;
	}

	private byte[] FileDec(String in){
		//检验完整性//

		if((null == in )|| (in.length()<96) )
			return null;

		byte[] bk = new byte[16];
		System.arraycopy(genBk(), 0, bk, 0, 16);

		byte[] cpk = null;
		String head = "";
		String content = "";
		String tail = "";

		// Split by fixed lengths from FileEnc: 52 characters of header, 44 of hash, the rest is
		// content; 96 = 52 + 44 is the shortest accepted input.
		head = in.substring(0,52);
		tail = in.substring(in.length()-44,in.length());
		content = in.substring(52,in.length()-44);

		byte[] headByte = decode(head);
		byte[] cipherData = decode(content);
		byte[] mac = decode(tail);

		//检验完整性
		int offset = 0;
		//检测魔数
		byte[] magic_b = magic.getBytes();
		if(headByte.length<magic_b.length)
			return null;
		byte[] magic = new byte[4];
		System.arraycopy(headByte,0,magic,0,4);
		// Any mismatch in magic, version or header length returns null before decryption.
		if(!Arrays.equals(magic,magic_b)){
			return null;
		}

		offset+=magic_b.length;
		if(headByte.length<(offset+2))
			return null;
		//检测版本号
		if(!((headByte[offset]==version_major)&&(headByte[offset+1]==version_minor))){
			return null;
		}
		
		offset+=2;
		byte[] iv = new byte[16];
		if(headByte.length<(offset+16))
			return null;
		System.arraycopy(headByte,offset,iv,0,iv.length);

		offset+=iv.length;
		byte[] cpk_c = new byte[16];
		if(headByte.length<(offset+16))
			return null;
		System.arraycopy(headByte,offset,cpk_c,0,cpk_c.length);


		offset+=cpk_c.length;
		SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
		// Unwraps the content key with the base key and the IV stored in the header.
		cpk = sm4Utils.decryptData_CBC(cpk_c);

		if((null == cpk)||(cpk.length<16)){
			return null;
		}

		// Ciphertext from the padding instance must be whole 16-byte blocks.
		if((cipherData.length%16) != 0)
			return null;


		offset += cipherData.length;
		SM4Utils sm4UtilsData = new SM4Utils(cpk, iv, true);
		//包含填充0
		byte[] plain = sm4UtilsData.decryptData_CBC(cipherData);

		//检验完整性

		byte[] checkHash = new byte[magic_b.length+2+iv.length+cpk.length+plain.length];
		//包含填充0
		System.arraycopy(headByte,0,checkHash,0,magic_b.length+2+iv.length);
		// Rebuilds the FileEnc hash input: header bytes through the IV, then the unwrapped key,
		// then the plaintext.
		System.arraycopy(cpk,0,checkHash,magic_b.length+2+iv.length,cpk.length);
		System.arraycopy(plain,0,checkHash,magic_b.length+2+iv.length+cpk.length,plain.length);

		// A wrong base key, altered header, ciphertext or tail all lead to a hash mismatch and
		// null.
		if(!Arrays.equals(mac,Sm3Utils.hash(checkHash)))
			return null;
		
		return plain;
	}

	private byte[] getcpk(String ProtectKey){
		byte[] bk = new byte[16];
		System.arraycopy(genBk(), 0, bk, 0, 16);
		// A protection key is Base64 of 32 bytes: 16-byte IV, then the 16-byte wrapped content
		// key, as GenerateKey builds it.
		byte[] cipher = decode(ProtectKey);
		if((null== cipher )||( cipher.length != 32))
			return null;

		byte[] iv_c = new byte[16];
		byte[] cpk_c = new byte[16];
		System.arraycopy(cipher,0,iv_c,0,16);
		System.arraycopy(cipher,16,cpk_c,0,16);
		SM4Utils sm4Utils = new SM4Utils(bk, iv_c, false);
		// Same base key and non-padding instance as GenerateKey, so a matching key unwraps to
		// exactly 16 bytes; any other length gives null.
		byte[] cpk = sm4Utils.decryptData_CBC(cpk_c);

		if(null != cpk && cpk.length == 16)
			return cpk;
		return null;
	}

	/**
	 * Return codes: 0 usable file, 1 missing, 2 directory.
	 */
	private int checkFile(String FileNameIn){
		File file = new File(FileNameIn);
		if(!file.exists())
			return 1;
		if(file.isDirectory())
			return 2;
		return 0;
	}

	/**
	 * Same codes for the input, plus 3 when the missing output file cannot be created and 4 when
	 * creating it throws.
	 */
	private int checkFile(String FileNameIn,String FileNameOut){
		File file = new File(FileNameIn);
		if(!file.exists())
			return 1;
		if(file.isDirectory())
			return 2;

		file = new File(FileNameOut);
		if(!file.exists()){
	        try {
				boolean flg = file.createNewFile();
				if(!flg){
					return 3;
				}
	        } catch (Exception e) {
				e.printStackTrace();
	        	return 4;
			}
		}

		return 0;
	}

	/**
	 * 生成保护密钥
	 *
	 * @return 返回保护密钥
	 */
	public String GenerateKey(){
        byte[] bk = new byte[16];
        byte[] iv = new byte[16];
        byte[] cpk = new byte[16];

        // Only the first 16 of the 32 base-key bytes are used.
        System.arraycopy(genBk(),0,bk,0,16);

        Random random = new SecureRandom();
        random.nextBytes(iv);
        random.nextBytes(cpk);
        
        // Non-padding instance, so a 16-byte key encrypts to 16 bytes, which the check below
        // requires.
        SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
        byte[] result = sm4Utils.encryptData_CBC(cpk);

        if((null != result) && (result.length == 16)){
            byte[] cipher = new byte[iv.length+result.length];
            System.arraycopy(iv,0,cipher,0,16);
            System.arraycopy(result,0,cipher,16,16);

            // 32 bytes encode to a 44-character key string.
            return encode(cipher);
        }

        return null;
    }

    /**
     * 生成初始向量
     *
     * @return 返回初始向量
     */
    public String GenerateIV(){
        Random random = new SecureRandom();
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // 16 random bytes encode to a 24-character string.
        return encode(iv);
    }

    /**
     * 数据加密
     *
     * @param ProtectKey 保护密钥
     * @param iv 初始向量
     * @param plainData 明文数据
     * @return 成功返回密文数据
     */
    public byte[] EncryptData(String ProtectKey,String iv,byte[] plainData){
        // The same protection key and IV string must go to DecryptData; main encrypts a 7-byte and
        // a 32-byte array with one pair.
        byte[] cpk = getcpk(ProtectKey);
        byte[] iv_b = decode(iv);

        SM4Utils sm4Utils = new SM4Utils(cpk, iv_b, true);
        return sm4Utils.encryptData_CBC(plainData);
    }

    /**
     * 数据解密
     *
     * @param ProtectKey 保护密钥
     * @param iv 初始向量
     * @param cipherData 数据密文
     * @return 成功返回明文数据
     */
    public byte[] DecryptData(String ProtectKey,String iv,byte[] cipherData){
        byte[] cpk = getcpk(ProtectKey);
        byte[] iv_b = decode(iv);

        SM4Utils sm4Utils = new SM4Utils(cpk, iv_b, true);
        return sm4Utils.decryptData_CBC(cipherData);
    }

    /**
     * 文件加密
     *
     * @param FileNameIn 待加密文件名称
     * @param FileNameOut 密文文件名称
     * @return 0 - 加密成功；非零 - 加密失败
     */
    public int EncryptFile(String FileNameIn, String FileNameOut){
        
    	// checkFile codes pass straight through; the output file is created here if missing.
    	int ret = checkFile(FileNameIn,FileNameOut);
    	if(ret != 0)
    		return ret;
    	
    	try {
    		File file = new File(FileNameIn);
    		FileInputStream fileInputStream = new FileInputStream(file);
    		DataInputStream dataInputStream = new DataInputStream(fileInputStream);

			FileOutputStream fileOutputStream = new FileOutputStream(FileNameOut);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			
			// Flag 0 means the input length is a multiple of 16, so no chunk needs padding; an
			// empty file gets flag 0 and only the 39-byte header.
			int flg = 1;
			if((file.length()%16)==0)
				flg = 0;
    		// Header: 1 flag byte, 4 magic, 2 version, 16 IV, 16 wrapped key, 39 bytes in all, the
    		// layout every decrypt method reads back.
    		dataOutputStream.write(flg);
    		dataOutputStream.write(magic.getBytes());
    		dataOutputStream.write(version_major);
    		dataOutputStream.write(version_minor);
    	
    		byte[] iv = new byte[16];
    		byte[] cpk = new byte[16];
    		Random random = new SecureRandom();
    		random.nextBytes(iv);
    		random.nextBytes(cpk);    		    		
    		dataOutputStream.write(iv);
    		
    		byte[] bk = new byte[16];
    		System.arraycopy(genBk(), 0, bk, 0, 16);
    		LogUtil.Log("Enc iv = " + Arrays.toString(iv));
    		// Unlike FileEnc, the wrapped key goes straight into the binary file without a hash.
    		SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
    		byte[] cpk_c = sm4Utils.encryptData_CBC(cpk);
    		LogUtil.Log("Enc cpk_c = " + Arrays.toString(cpk_c));
    		dataOutputStream.write(cpk_c);
    		
    		// Both instances use the same content key and IV; the flag chooses which one handles
    		// the final partial chunk.
    		SM4Utils sm4UtilsNoPad = new SM4Utils(cpk, iv, false);
    		SM4Utils sm4UtilsPad = new SM4Utils(cpk, iv, true);

    		byte[] readBuf = new byte[1024*1024];
    		int l = 0;
    		byte[] out = null;
			while((l=dataInputStream.read(readBuf))>0){
				// A full 1 MiB chunk is a multiple of 16, so it never needs padding.
				if(l == readBuf.length)
    				out = sm4UtilsNoPad.encryptData_CBC(readBuf);
    			else{
					// With flag 1 the length is not a multiple of 16 while 1 MiB is, so the last
					// chunk is always partial and padded: a 2,097,160-byte file gives two full
					// chunks and an 8-byte padded tail.
					if(flg == 0)
						out = sm4UtilsNoPad.encryptData_CBC(Arrays.copyOf(readBuf,l));
					else
						out = sm4UtilsPad.encryptData_CBC(Arrays.copyOf(readBuf,l));
				}
				
    			dataOutputStream.write(out);
    		}
    		
    		dataInputStream.close();
			dataOutputStream.close();
			fileInputStream.close();
			fileOutputStream.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    		return 1;
    	}
    	
        return 0;
    }
    
    /**
     * 文件解密 
     *
     * @param FileNameIn 待解密文件名称
     * @param FileNameOut 明文文件名称
     * @return 0 - 解密成功；非零 - 解密失败
     */
    public int DecryptFile(String FileNameIn, String FileNameOut){
    	
    	int ret = checkFile(FileNameIn,FileNameOut);
    	if(ret != 0)
    		return ret;
    	
    	File file = new File(FileNameIn);
    	// Anything shorter than the 39-byte header is rejected with code 1.
    	if( file.length()<(1+4+2+16+16) )
    		return 1;
    	// Bytes of ciphertext after the header, used to find the last full chunk.
    	long fileLen = file.length()-(1+4+2+16+16);

        try {
        	FileInputStream fileInputStream = new FileInputStream(file);
    		DataInputStream dataInputStream = new DataInputStream(fileInputStream);
    		

    		byte[] info = new byte[4+2+16+16];
    		// Flag byte written first by EncryptFile; 0 means no chunk was padded.
    		int flg = dataInputStream.read();
    		
    		// Short header read returns 3.
    		int len = dataInputStream.read(info);
    		if(len != info.length){
    			dataInputStream.close();
    			fileInputStream.close();
    			return 3;
    		}

    		byte[] bk = new byte[16];
            System.arraycopy(genBk(), 0, bk, 0, 16);
            
            byte[] iv = new byte[16];
            byte[] cpk_c = new byte[16];           
            System.arraycopy(info, 4+2,iv, 0, 16);
            System.arraycopy(info, (4+2+16),cpk_c, 0, 16);
            LogUtil.Log("dec iv = " + Arrays.toString(iv));
            LogUtil.Log("dec cpk_c = " + Arrays.toString(cpk_c));

            // Unwraps the content key, then builds the same two instances as EncryptFile.
            SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
            byte[] cpk = sm4Utils.decryptData_CBC(cpk_c);
            SM4Utils sm4UtilsNoPad = new SM4Utils(cpk, iv, false);
            SM4Utils sm4UtilsPad = new SM4Utils(cpk, iv, true);

            byte[] readBuf = new byte[1024*1024];
    		byte[] out = null;
    		int l = 0;
    		
    		FileOutputStream fileOutputStream = new FileOutputStream(FileNameOut);
    		DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
    		
    		while((l=dataInputStream.read(readBuf))>0){
    			if(l == readBuf.length){
    				if(flg == 0)
    					out = sm4UtilsNoPad.decryptData_CBC(readBuf);
    				else {
						// With flag 1 a full buffer can still be the last chunk: if the padded
						// ciphertext is exactly 1,048,576 bytes, fileLen equals the buffer size,
						// the test fails and the padding instance is used.
						if(fileLen>readBuf.length){
							out = sm4UtilsNoPad.decryptData_CBC(readBuf);
							fileLen -= readBuf.length;
						}
						else{
							out = sm4UtilsPad.decryptData_CBC(readBuf);
						}

					}
				}
    			else{
    				// A short read is the last chunk, decrypted with the instance the flag
    				// selects.
    				if(flg == 0)
    					out = sm4UtilsNoPad.decryptData_CBC(Arrays.copyOf(readBuf,l));
    				else
    					out = sm4UtilsPad.decryptData_CBC(Arrays.copyOf(readBuf,l));
    			}
    			
    			dataOutputStream.write(out);
    		}
    		
    		dataInputStream.close();
			dataOutputStream.close();	
			fileInputStream.close();
			fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O or decryption exception gives 8.
            return 8;
        }
        
        return 0;
    }

	/**
	 * 文件解密 
	 *
	 * @param FileNameIn 待解密文件名称
	 * @return 成功返回明文数据流；失败返回null
	 */
	public InputStream DecryptFile(String FileNameIn){
		
		// Same decryption rules as the file-to-file version, but failures return null.
		int ret = checkFile(FileNameIn);
		if(ret != 0)
			return null;
		
		File file = new File(FileNameIn);
		if( file.length()<(1+4+2+16+16) )
			return null;
		long fileLen = file.length()-(1+4+2+16+16);
		
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			byte[] info = new byte[4+2+16+16];
			int flg = dataInputStream.read();
			
			int len = dataInputStream.read(info);
			if(len != info.length){
				dataInputStream.close();
				fileInputStream.close();
				return null;
			}
			
			byte[] bk = new byte[16];
			System.arraycopy(genBk(), 0, bk, 0, 16);
			
			byte[] iv = new byte[16];
			byte[] cpk_c = new byte[16];           
			System.arraycopy(info, 4+2,iv, 0, 16);
			System.arraycopy(info, (4+2+16),cpk_c, 0, 16);
			
			SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
			byte[] cpk = sm4Utils.decryptData_CBC(cpk_c);
			SM4Utils sm4UtilsNoPad = new SM4Utils(cpk, iv, false);
			SM4Utils sm4UtilsPad = new SM4Utils(cpk, iv, true);
			
			byte[] readBuf = new byte[1024*1024];
			byte[] out = null;
			int l = 0;
			// The whole plaintext is gathered in memory before the stream is returned.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			
			while((l=dataInputStream.read(readBuf))>0){
				if(l == readBuf.length){
					if(flg == 0)
						out = sm4UtilsNoPad.decryptData_CBC(readBuf);
					else {
						if(fileLen>readBuf.length){
							out = sm4UtilsNoPad.decryptData_CBC(readBuf);
							fileLen -= readBuf.length;
						}
						else{
							out = sm4UtilsPad.decryptData_CBC(readBuf);
						}
						
					}
				}
				else{
					if(flg == 0)
						out = sm4UtilsNoPad.decryptData_CBC(Arrays.copyOf(readBuf,l));
					else
						out = sm4UtilsPad.decryptData_CBC(Arrays.copyOf(readBuf,l));
				}
				
				byteArrayOutputStream.write(out);
			}
			
			dataInputStream.close();
			fileInputStream.close();
			
			// Returns a stream over the collected bytes; the input file is already closed.
			return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
	}

	/**
	 * 一次解密单个部分数据
	 * @param FileNameIn 密文文件名
	 * @return 解密的部分数据
	 */
	public byte[] DecryptFileOnce(String FileNameIn){
		// Returns one decrypted chunk of up to 1 MiB per call, and null when no data remains or on
		// any error; main loops until null.
		int ret = checkFile(FileNameIn);
		if(ret != 0)
			return null;

		// The first call for a name parses the header and caches the key state in map; later calls
		// reuse it.
		FileDef fileDef = map.get(FileNameIn);
		if(fileDef == null){
			try {
				FileInputStream fileInputStream = new FileInputStream(FileNameIn);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);

				fileDef = new FileDef();
				// Nothing is read yet, so available() is taken as the whole file length.
				fileDef.setLength(fileInputStream.available());

				byte[] info = new byte[4+2+16+16];
				int flg = dataInputStream.read();
				int len = dataInputStream.read(info);
				if(len != info.length){
					dataInputStream.close();
					fileInputStream.close();
					return null;
				}
				dataInputStream.close();

				byte[] bk = new byte[16];
				System.arraycopy(genBk(), 0, bk, 0, 16);

				byte[] iv = new byte[16];
				byte[] cpk_c = new byte[16];
				System.arraycopy(info, 4+2,iv, 0, 16);
				System.arraycopy(info, (4+2+16),cpk_c, 0, 16);

				SM4Utils sm4Utils = new SM4Utils(bk, iv, false);
				byte[] cpk = sm4Utils.decryptData_CBC(cpk_c);

				// Reading starts right after the 39-byte header.
				fileDef.setOffset(1+4+2+16+16);
				fileDef.setKey(cpk);
				fileDef.setPad(flg==1);
				fileDef.setIv(iv);

				map.put(FileNameIn,fileDef);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		byte[] readData = new byte[1024*1024];
		byte[] cipher = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(FileNameIn);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			// Each call reopens the file and skips to the saved offset.
			dataInputStream.skip(fileDef.getOffset());
			int len = dataInputStream.read(readData);
			dataInputStream.close();
			fileInputStream.close();
			boolean flg = fileDef.isPad();

			// At end of file read returns -1, so the call after the last chunk returns null, and
			// so does every later call for that name while the map entry stays.
			if(len <= 0)
				return null;

			if(len == readData.length) {
				cipher = readData;
				// Padding is turned off for a full chunk only when more ciphertext follows it; a
				// full chunk that ends the file keeps the stored flag.
				if (fileDef.getLength() - fileDef.getOffset() > len)
					flg = false;
			}
			else
				cipher = Arrays.copyOf(readData,len);

			// Advancing the offset is what moves the next call to the next chunk.
			fileDef.setOffset(fileDef.getOffset()+len);

			byte[] cpk = fileDef.getKey();
			byte[] iv = fileDef.getIv();
			// A new instance with the stored key and IV is built for every chunk.
			SM4Utils sm4Utils = new SM4Utils(cpk, iv, flg);
			return sm4Utils.decryptData_CBC(cipher);

		} catch (Exception e) {
			return null;
		}

	}
    
    /**
     * Demonstration: round-trips two arrays, encrypts a file, decrypts it to a file, to a stream,
     * and chunk by chunk.
     */
    public static void main(String[] args) {
    	
    	Api api = new Api();
    	String key = api.GenerateKey();
        String iv = api.GenerateIV();
        
        byte[] plain = {1,2,3,4,5,6,7};
        byte[] cipher1 = api.EncryptData(key, iv, plain);
        
        byte[] plain2 = {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,
        		1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
        byte[] cipher2 = api.EncryptData(key, iv, plain2);
        
        api.DecryptData(key, iv, cipher1);
        
        api.DecryptData(key, iv, cipher2);
        
        String FileNameIn = "/home/demo/1.jpg";
        String FileNameOut = "/home/demo/testfile";
        String FileNameOut2 = "/home/demo/3.jpg";

        api.EncryptFile(FileNameIn, FileNameOut);
        api.DecryptFile(FileNameOut, FileNameOut2);

		InputStream inputStream = api.DecryptFile(FileNameOut);
		byte[] readBuf = new byte[1024*1024];
		int l = 0;
		try {
			while((l=inputStream.read(readBuf))>0)
			{
				LogUtil.Log("out str = " + Util.byteToHex(Arrays.copyOf(readBuf, l)));

			}
		} catch (Exception e) {
		}

		// Ends once DecryptFileOnce returns null after the last chunk.
		while(true){
			byte[] out1 = api.DecryptFileOnce(FileNameOut);
			if(null==out1)
				break;
		}
    }

}
