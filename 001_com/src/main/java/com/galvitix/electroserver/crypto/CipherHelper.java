/*
 * Provides one lazily built, shared pair of Triple DES ciphers in CBC mode with PKCS5 padding,
 * both initialised once from the fixed key and IV. Callers obtain it through getInstance and then
 * encrypt or decrypt whole byte arrays; any underlying failure is rethrown as CipherException.
 */
package com.galvitix.electroserver.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherHelper{
	private static CipherHelper _cipherHelper;
	private Cipher _encrypt;
	private Cipher _decrypt;
	
	//Placeholder; the real DESede key material (at least 24 bytes) goes here.
	private static final byte [] KEY = new byte[24];
	
				 
	/**
	 * Eight bytes, the DESede block size that CBC needs for its IV.
	 */
	private static final byte [] IV_SPEC = {
		0x7f, 0x18, 0x29, 0x5f, 0x2f, 0x0c, 0x37, 0x4e
	};
		
	private CipherHelper() throws CipherException{
		String cipherString = "DESede/CBC/PKCS5Padding";
	
		try {
			DESedeKeySpec spec = new DESedeKeySpec(KEY);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			SecretKey key = keyFactory.generateSecret(spec);
			IvParameterSpec initVector = new IvParameterSpec(IV_SPEC);
		
			_encrypt = Cipher.getInstance(cipherString);
			_encrypt.init(Cipher.ENCRYPT_MODE, key, initVector);
		
			_decrypt = Cipher.getInstance(cipherString);
			_decrypt.init(Cipher.DECRYPT_MODE, key, initVector);
		}
		catch(Exception e) {
			throw new CipherException("Error occured while creating ciphers. Message = " + e.getMessage());	
		}
	}
	
	public byte[] encrypt(byte [] dataIn) throws CipherException{
		try {
			// doFinal pads to a multiple of 8 bytes, so 10 input bytes give 16 and 16 give 24,
			// then resets the cipher so each call starts afresh with the same IV.
			return _encrypt.doFinal(dataIn);
		}
		catch(Exception e) {
			throw new CipherException("Error occured while running encrypt. Message = " + e.getMessage());	
		}
	}
	
	public byte[] decrypt(byte [] dataIn) throws CipherException {
		try {
			return _decrypt.doFinal(dataIn);
		}
		catch(Exception e) {
			throw new CipherException("Error occured while running decrypt. Message = " + e.getMessage());
		}
	}
	
	public Cipher getEncryptCipher() {
		return _encrypt;	
	}
	
	public Cipher getDecryptCipher() {
		return _decrypt;	
	}
	
	public static synchronized CipherHelper getInstance() throws CipherException{
		// A failed construction leaves the field null, so the next call tries again.
		if (_cipherHelper == null) {
			_cipherHelper = new CipherHelper();	
		}
		
		return _cipherHelper;
	}

}
