package com.talveno.mobilize.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Helper class for encrypt / decrypt
 */
public class DDSCrypt {
	private byte[] subTableA = { 12, 15, 7, 10, 14, 13, 11, 0, 2, 6, 3, 1, 9,
			4, 5, 8 };

	private byte[] subTableB = { 7, 2, 14, 9, 3, 11, 0, 4, 12, 13, 1, 10, 6,
			15, 8, 5 };

	private byte[] bitShift = { 5, 3, 2, 6, 7, 4, 1, 0 };

	private byte[] bitPerm = { 1, 0, 4, 7, 6, 3, 5, 2 };

	public int encrypt(byte[] buffer, byte[] key, int length) {
		int index;
		int keyIndex;
		int blockIndex;
		int blockIndex2;
		int resultLength = 0;
		int result;

		// iterate over the 16 byte blocks
		for (blockIndex = 0; blockIndex < length; blockIndex += 16) {
			resultLength += 16; // return length is always mult of 16

			// restart the key for each block
			keyIndex = 0;

			for (int i = 0; i < 16; i++) {
				// calculate index based on the counter

				// 0 1 0 1 0 1 0 1 0 1 <-- counter index
				// 0 8 0 8 0 8 0 8 0 8 <-- add block index
				// offset offset+8 (as an example)
				index = (i % 2) * 8 + blockIndex;
				blockIndex2 = ((i + 1) % 2) * 8 + blockIndex;

				int keyByte = (int) (key[keyIndex]);

				// iterate through each bit in the byte
				for (int bit = 0; bit < 8; bit++) {

					// what is the bit value

					if ((keyByte << bit & 0x80) != 0)
						result = (subTableB[(buffer[index] >> 4) & 0xF]) | (subTableA[buffer[index] & 0xF] << 4);
					else
						result = (subTableA[(buffer[index] >> 4) & 0xF] << 4)| subTableB[buffer[index] & 0xF];

					// XOR the key byte
					result = result ^ key[keyIndex];

					for (int j = 0; j < 8; j++) {
						// is it a bit we have xor'd already
						if (bit + j < 8)
							buffer[blockIndex2 + j] ^= (result >> bitPerm[j] & 1) << bitShift[j];
						else
							buffer[blockIndex2 + j - 8] ^= (result >> bitPerm[j] & 1) << bitShift[j];
					}

					keyIndex++;
					if (keyIndex > 15)
						keyIndex = 0;

					index++;
					blockIndex2++;
				}

				keyIndex--;
				if (keyIndex < 0)
					keyIndex = 15;

			}
		}

		return resultLength;
	}

	public int decrypt(byte[] buffer, byte[] key, int length) {
		int index;
		int keyIndex;
		int blockIndex;
		int blockIndex2;
		int result;

		// test to see if is multiple of 16 bytes
		if (length % 16 != 0)
			return -1;

		// iterate over the 16 byte blocks
		for (blockIndex = 0; blockIndex < length; blockIndex += 16) {
			// key position where decryption of a block starts
			keyIndex = 9;

			for (int i = 0; i < 16; i++) {
				// calculate index based on the counter

				// 0 1 0 1 0 1 0 1 0 1 <-- counter index
				// 0 8 0 8 0 8 0 8 0 8 <-- add block index
				// offset offset+8 (as an example)
				index = ((i + 1) % 2) * 8 + blockIndex;
				blockIndex2 = ((i + 2) % 2) * 8 + blockIndex;

				int keyByte = (int) (key[keyIndex]);

				for (int bit = 0; bit < 8; bit++) {

					if ((keyByte << bit & 0x80) != 0)
						result = subTableB[buffer[index] >>> 4 & 0xF]
								| (subTableA[buffer[index] & 0xF] << 4);
					else
						result = (subTableA[buffer[index] >>> 4 & 0xF] << 4)
								| subTableB[buffer[index] & 0xF];

					// XOR the key byte
					result = result ^ key[keyIndex];

					for (int j = 0; j < 8; j++) {
						// is it a bit we have xor'd already
						if (bit + j < 8)
							buffer[blockIndex2 + j] ^= (result >> bitPerm[j] & 1) << bitShift[j];
						else
							buffer[blockIndex2 + j - 8] ^= (result >> bitPerm[j] & 1) << bitShift[j];
					}

					keyIndex++;
					if (keyIndex > 15)
						keyIndex = 0;

					index++;
					blockIndex2++;

				}

				keyIndex++;
				if (keyIndex > 15)
					keyIndex = 0;
			}
		}

		return 0;
	}
	
	public String encryptWrapper(String key, String plainText) {
		
		byte keyBytes[] = key.trim().getBytes();
	
		return (encryptWrapper(keyBytes, plainText));
	}
	
	public String decryptWrapper(String key, String cipherText) {
		
		byte keyBytes[] = key.trim().getBytes();
	
		return (decryptWrapper(keyBytes, cipherText));
	}		

	public String encryptWrapper(byte[] key, String plainText) {

		byte encKey[];

		// pad the key to 16 bytes, filling with spaces
		encKey = new byte[16];
		
		for (int i = 0; i < 16; i++)
			if (key.length > i)
				encKey[i] = key[i];
			else
				encKey[i] = 32;

		
		 try {
			byte charBuff[] = plainText.getBytes("UTF-8");
			
			// pad with zeros to have a mult of 16
			byte cryptBuff[] = new byte[(charBuff.length + 15) & ~0xF];
						
			// two output characters per encrypted byte
			byte byteBuff[] = new byte[cryptBuff.length * 2];

			for (int i = 0; i < cryptBuff.length; i++) {
				if (charBuff.length > i)
					cryptBuff[i] = charBuff[i];
				else 
					cryptBuff[i] = 0;		
			}
			encrypt(cryptBuff, encKey, cryptBuff.length);

			for (int i = 0; i < cryptBuff.length; i++) {
				byteBuff[i * 2] = (byte) (((cryptBuff[i] >> 4) & 0xF) + 'a');
				byteBuff[i * 2 + 1] = (byte) ((cryptBuff[i] & 0xF) + 'k');				
			}
			
			String encoded = new String(byteBuff);
			return(encoded.trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return(null);
	}

		
	public String decryptWrapper(byte[] key, String cipherText) {
		
		byte encKey[];
		
		// pad the key to 16 bytes, filling with spaces
		encKey = new byte[16];
		
		for (int i = 0; i < 16; i++)
			if (key.length > i)
				encKey[i] = key[i];
			else
				encKey[i] = 32;
		
		byte cryptBuff[] = new byte[cipherText.length() / 2];
		
		char charArray[] = cipherText.toCharArray();
		
		for (int i = 0; i < cryptBuff.length; i++) {
			byte val1 = (byte) (((charArray[i * 2]) - 'a') & 0xFF);
			byte val2 = (byte) ((charArray[i * 2 + 1]) & 0xFF);
			cryptBuff[i] = (byte) ((val1 << 4) + (val2 - 'k'));
		}
		
		decrypt(cryptBuff, encKey, cryptBuff.length);
		
		String decoded = new String(cryptBuff, Charset.forName("UTF-8"));
		
		// trim the trailing \0 that signifies end of string
		int i;
		for (i = 0; i < decoded.length(); i++) {
			if (decoded.charAt(i) == 0)
				break;
		}
		
		return(decoded.substring(0, i));
		
	}
}
