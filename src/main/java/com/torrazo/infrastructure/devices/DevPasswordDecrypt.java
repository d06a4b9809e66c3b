package com.torrazo.infrastructure.devices;

/**
 * Handles the decryption of device passwords.
 */
public class DevPasswordDecrypt {


  public DevPasswordDecrypt() {
  }

  /**
   * Expects even-length hex text. The first half holds the low nibbles and the second half the
   * high nibbles, and each byte is then XORed with the repeating key. "12" yields 0x21 before the
   * XOR.
   */
  public String decrypt(String str) {
    char [] EncryptionPattern = ENCRYPTION_KEY.toCharArray();
    char[] bytes = new char[1024];
    char[] strChar = str.toCharArray();
    int count, i, sizeHalfEncryptedString, length;

    count = 0;
    length = str.length();
    sizeHalfEncryptedString = length/2;
    if (length % 2 == 1) {
      return "";
    }

    // Recover the bytes: low nibbles come from the first half, high nibbles from the second half.
    for(i=0; i<length; i++) {
      // Any non-digit is read as a lowercase hex letter, with 'a' as 10.
      if (strChar[i] >= '0' && strChar[i] <= '9') {
        strChar[i] = (char)(strChar[i]- '0');
      } else {
        strChar[i] = (char)(10 + (strChar[i]- 'a'));
      }
      if (i < sizeHalfEncryptedString) {
        bytes[i] = strChar[i];
        count++;
      } else {
        bytes[i-sizeHalfEncryptedString] = (char)(bytes[i-sizeHalfEncryptedString] | (strChar[i] << 4));
      }
    }
    length = count;

    // Decrypt with XOR using the Encryption pattern
    count = EncryptionPattern.length;
    for(i=0; i<length; i++) {
      bytes[i] = (char)(bytes[i] ^ EncryptionPattern[ i%count ]);
    }

    // Extract the string
    String s = new String(bytes, 0, length);
    return s;
  }
  static private final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
}
