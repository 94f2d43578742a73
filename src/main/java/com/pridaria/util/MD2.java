/*
 * Computes the MD2 digest of a string's bytes, taken in the platform's default charset, and spells
 * the digest as lowercase hex, two characters per byte.
 */
package com.pridaria.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD2
{

    private static final char[] maHexDigits = "0123456789abcdef".toCharArray();

    /**
     * Returns the MD2 message digest (RFC 1319) of the text's bytes
     * as 32 lowercase hexadecimal characters.
     */
    public String getDigest( String asText )
    {
      byte[] aDigest;
      try {
          aDigest = MessageDigest.getInstance("MD2").digest( asText.getBytes() );
      }
      catch( NoSuchAlgorithmException e ) {
          throw new IllegalStateException( e );
      }

      char[] aDst = new char[aDigest.length * 2];
      for( int i = 0, j = 0; i < aDigest.length; ++i )
      {
        // The high nibble comes first, and the mask drops sign extension: byte 0xA5 gives 'a',
        // then '5'.
        aDst[j++] = maHexDigits[(aDigest[i] >> 4) & 0x0F];
        aDst[j++] = maHexDigits[aDigest[i] & 0x0F];
      }
      return new String( aDst );
    }
}
