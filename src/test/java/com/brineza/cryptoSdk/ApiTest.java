/*
 * Exercises Api's key and IV generation, in-memory encryption, and file encryption with its three
 * decryption paths: to a file, to a stream and chunk by chunk. Each test works in a fresh
 * temporary folder, and the file tests share helpers that write plaintext and encrypt it.
 */
package com.brineza.cryptoSdk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiTest {

	/**
	 * One MiB, the piece size the tests expect DecryptFileOnce to return.
	 */
	private static final int CHUNK = 1024*1024;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Api api = new Api();

	private byte[] bytes(int n){
		byte[] b = new byte[n];
		// Seeding with n makes the data fixed per length, so a failure repeats exactly.
		new Random(n).nextBytes(b);
		return b;
	}

	private String file(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	private String path(String name){
		return new File(tmp.getRoot(), name).getPath();
	}

	private byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(name).toPath());
	}

	private String encrypted(byte[] plain) throws Exception {
		String out = path("enc");
		assertEquals(0, api.EncryptFile(file("plain", plain), out));
		return out;
	}

	@Test
	public void keyIvAndDataRoundTrip(){
		String key = api.GenerateKey();
		String iv = api.GenerateIV();
		byte[] plain = bytes(7);
		byte[] plain2 = bytes(32);
		byte[] cipher = api.EncryptData(key, iv, plain);
		byte[] cipher2 = api.EncryptData(key, iv, plain2);
		// Seven bytes pad to one 16-byte block, while 32 bytes, already whole blocks, gain a full
		// padding block for 48.
		assertEquals(16, cipher.length);
		assertEquals(48, cipher2.length);
		// 基础密钥是固定派生的：另一个Api实例也能解开
		assertArrayEquals(plain, new Api().DecryptData(key, iv, cipher));
		assertArrayEquals(plain2, api.DecryptData(key, iv, cipher2));
		// Passing the IV string in the key position is expected to give null.
		assertNull(api.EncryptData(iv, iv, plain));
	}

	// 一个整块加一个填充后恰为1MiB的末块
	@Test
	public void encryptFileThenDecryptFile() throws Exception {
		byte[] plain = bytes(2*CHUNK - 1);
		String enc = encrypted(plain);
		byte[] head = Arrays.copyOf(read(enc), 7);
		// The first byte is 1 here but 0 in the whole-block test below.
		assertArrayEquals(new byte[]{1, 'e', 'n', 's', 't', 1, 0}, head);
		assertEquals(0, api.DecryptFile(enc, path("dec")));
		assertArrayEquals(plain, read(path("dec")));
		// A missing input file gives code 1.
		assertEquals(1, api.EncryptFile(path("missing"), path("x")));
	}

	@Test
	public void decryptFileToStream() throws Exception {
		byte[] plain = bytes(2*CHUNK - 1);
		InputStream in = api.DecryptFile(encrypted(plain));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int l;
		while((l = in.read(buf)) > 0)
			out.write(buf, 0, l);
		assertArrayEquals(plain, out.toByteArray());
	}

	@Test
	public void decryptFileOnceGivesChunksThenNull() throws Exception {
		byte[] plain = bytes(2*CHUNK - 1);
		String enc = encrypted(plain);
		// Successive calls with the same path are expected to advance: first chunk, then the
		// remaining CHUNK-1 bytes, then null.
		assertArrayEquals(Arrays.copyOf(plain, CHUNK), api.DecryptFileOnce(enc));
		assertArrayEquals(Arrays.copyOfRange(plain, CHUNK, plain.length), api.DecryptFileOnce(enc));
		assertNull(api.DecryptFileOnce(enc));
	}

	@Test
	public void wholeBlockFileRoundTripsWithFlagZero() throws Exception {
		byte[] plain = bytes(CHUNK + 16);
		String enc = encrypted(plain);
		byte[] cipher = read(enc);
		assertEquals(0, cipher[0]);
		// The length is 1+4+2 header bytes plus two 16-byte fields, then ciphertext exactly as
		// long as the plaintext, since CHUNK+16 is whole blocks.
		assertEquals(1 + 4 + 2 + 16 + 16 + plain.length, cipher.length);
		assertEquals(0, api.DecryptFile(enc, path("dec")));
		assertArrayEquals(plain, read(path("dec")));
	}

	@Test
	public void badFilesGiveTheirCodes() throws Exception {
		String enc = encrypted(bytes(100));
		// A directory as input gives 2, and an output under a nonexistent directory gives 4.
		assertEquals(2, api.EncryptFile(tmp.getRoot().getPath(), path("x")));
		assertEquals(4, api.EncryptFile(enc, path("no/such/dir")));
		// 38 bytes is one short of the 39 that precede any ciphertext in the length formula above,
		// and gives 1.
		assertEquals(1, api.DecryptFile(file("short", new byte[38]), path("y")));
		// 密文截断为非整块：解密失败
		byte[] cut = read(enc);
		String bad = file("bad", Arrays.copyOf(cut, cut.length - 1));
		// Dropping the last byte leaves a partial block, which is reported as 8.
		assertEquals(8, api.DecryptFile(bad, path("z")));
		// The stream variant signals a missing file with null instead of a code.
		assertNull(api.DecryptFile(path("missing")));
	}

	// 期望值由OpenSSL的SM3/SM4独立算出：基础密钥bk为KDF(HMAC-SM3)结果的前16字节
	@Test
	public void knownAnswers(){
		String key = "AAECAwQFBgcICQoLDA0OD0OFPONV8HMvLU2lVtLy+WE=";
		byte[] cipher = api.EncryptData(key, "AAAAAAAAAAAAAAAAAAAAAA==", new byte[]{1,2,3,4,5,6,7});
		assertEquals("b28cafa0dcc7407cedbdfab605875838", Util.byteToHex(cipher));
		// 设置了自己的秘密值，基础密钥随之改变
		System.setProperty("com.brineza.cryptoSdk.BkSecret", "another secret");
		try {
			cipher = new Api().EncryptData(key, "AAAAAAAAAAAAAAAAAAAAAA==", new byte[]{1,2,3,4,5,6,7});
		} finally {
			// Clearing in finally keeps later tests in the same JVM on the default secret, even if
			// encryption throws.
			System.clearProperty("com.brineza.cryptoSdk.BkSecret");
		}
		assertNotEquals("b28cafa0dcc7407cedbdfab605875838", Util.byteToHex(cipher));
		byte[] k = Util.hexStringToBytes("0123456789abcdeffedcba9876543210");
		// A zero IV over a single block with no padding reduces CBC to one raw SM4 block, so this
		// checks the engine alone.
		byte[] sm4 = new SM4Utils(k, new byte[16], false).encryptData_CBC(k);
		assertEquals("681edf34d206965e86b3e94f536e4246", Util.byteToHex(sm4));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Util.byteToHex(Sm3Utils.hash("abc".getBytes())));
	}
}
