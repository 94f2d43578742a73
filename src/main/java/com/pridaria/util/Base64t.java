/*
 * Converts bytes to Base64-style ASCII and back: every 3 input bytes become four 6-bit indices
 * into a 64-character table, with '=' padding on a short final group. Encoding pads the last group
 * with zero bytes and then overwrites its trailing characters with '='. Decoding builds a reverse
 * lookup table on first use, sizes its output from the trailing '=' count, and decodes the short
 * last group separately. main round-trips sample arrays and prints each stage.
 */
package com.pridaria.util;

import java.util.Arrays;

public class Base64t
{

    /**
     * The position of each character is the 6-bit value it encodes, 0 to 63; decode inverts this
     * order.
     */
    private static final byte[] maTable = {
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', 
        (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', 
        (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', 
        (byte) 'Y', (byte) 'Z',
        (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', 
        (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', 
        (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', 
        (byte) 'y', (byte) 'z',
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9',
        (byte) '+', (byte) '/'    
    };

    /**
     * Maps a byte value to its 6-bit index, with -1 for bytes outside the table; volatile so a
     * thread sees either null or the fully filled array.
     */
    private static volatile int[] maBackTable = null;

    static public byte[] encode( byte[] aBytes )
    {
    	return encode( aBytes, aBytes.length);
    }

    /**
     * aiSize can only shorten the input. Example: 5 bytes give iLength 6 and an 8-byte result; 4
     * bytes give iLength 6 and also 8 bytes.
     */
    static public byte[] encode( byte[] aBytes , int aiSize)
    {
      int iOrgLength = aBytes.length;
      if( aiSize < iOrgLength) iOrgLength = aiSize;
      // Round the input length up to a multiple of 3
      int iLength = iOrgLength / 3;
      if( iOrgLength % 3 != 0 )
        ++iLength;
      iLength *= 3;

      byte[] aDst = new byte[iLength / 3 * 4];

      int i, j;
      for( i = 0, j = 0; i < iLength; )
      {
        int b0 = aBytes[i++] & 0xFF;
        // Positions at or beyond iOrgLength read as zero, so the padding bits in c2 and c3 are
        // zero.
        int b1 = (i < iOrgLength) ? aBytes[i] & 0xFF : 0;
        int b2 = (++i < iOrgLength) ? aBytes[i] & 0xFF : 0;
        ++i;

        int c0 = b0 >> 2;
        int c1 = ((b0 & 0x03) << 4) | (b1 >> 4);
        int c2 = ((b1 & 0x0F) << 2) | (b2 >> 6);
        int c3 = b2 & 0x3F;

        aDst[j++] = maTable[c0];
        aDst[j++] = maTable[c1];
        aDst[j++] = maTable[c2];
        aDst[j++] = maTable[c3];
      }

      // One leftover byte gives two '=' characters and two leftover bytes give one, e.g. 5 bytes
      // end with a single '='.
      if (iOrgLength % 3 == 1)
        aDst[j-2] = (byte) '=';
      if (iOrgLength % 3 >= 1)
        aDst[j-1] = (byte) '=';

      return aDst;
    }

    /**
     * A length that is not a multiple of 4 throws a bare Exception with no message.
     */
    static public byte[] decode( byte[] aBytes ) throws Exception
    {
      // bytes should be in chunks of 4 bytes
      if( aBytes.length % 4 != 0 )
        throw new Exception();

      // Two threads may both build the table here; both fill it identically, so either assignment
      // works.
      if( maBackTable == null )
      {
        int[] aBackTable = new int[256];
        Arrays.fill(aBackTable, -1);
        for( int i = 0; i < maTable.length; ++i )
          aBackTable[maTable[i]] = i;
        maBackTable = aBackTable;
      }

      int iGroupsCnt = aBytes.length / 4;
      int iFullGroupsCnt = iGroupsCnt;
      int iLastGroupCharsCnt = 3;
      // An empty input skips this block, and the size below becomes 3*(0-1)+3, i.e. 0.
      if( aBytes.length != 0 )
      {
        if( aBytes[aBytes.length - 1] == '=' )
        {
          --iLastGroupCharsCnt;
          --iFullGroupsCnt;
        }
        if( aBytes[aBytes.length - 2] == '=' )
          --iLastGroupCharsCnt;
      }

      // Example: 8 characters ending in one '=' give iLastGroupCharsCnt 2, so 3*1+2 = 5 bytes;
      // with "==" at the end it would be 4.
      byte[] aDst = new byte[3 * (iGroupsCnt - 1) + iLastGroupCharsCnt];

      int i, j, iGroup;
      for( i = 0, j = 0, iGroup = 0;
          i < aBytes.length && iGroup < iFullGroupsCnt; ++iGroup )
      {
        int c0 = aBytes[i++];
        int c1 = aBytes[i++];
        int c2 = aBytes[i++];
        int c3 = aBytes[i++];
  
        c0 = maBackTable[c0];
        c1 = maBackTable[c1];
        c2 = maBackTable[c2];
        c3 = maBackTable[c3];

        // Reassembles 24 bits from four 6-bit values: all of c0 with the top 2 bits of c1, the low
        // 4 of c1 with the top 4 of c2, then the low 2 of c2 with c3.
        int b0 = (c0 << 2) | (c1 >> 4);
        int b1 = ((c1 & 0x0F) << 4) | (c2 >> 2);
        int b2 = ((c2 & 0x03) << 6) | c3;

        aDst[j++] = (byte) b0;
        aDst[j++] = (byte) b1;
        aDst[j++] = (byte) b2;
      }

      // The padded last group was left out of the loop; its one or two data bytes come from its
      // first two or three characters.
      if( iLastGroupCharsCnt < 3 )
      {
        int c0 = aBytes[i++];
        int c1 = aBytes[i++];
        c0 = maBackTable[c0];
        c1 = maBackTable[c1];

        int b0 = (c0 << 2) | (c1 >> 4);
        aDst[j++] = (byte) b0;

        if( iLastGroupCharsCnt == 2 )
        {
          int c2 = aBytes[i++];
          c2 = maBackTable[c2];
          int b1 = ((c1 & 0x0F) << 4) | (c2 >> 2);
          aDst[j++] = (byte) b1;
        }
      }

      return aDst;
    }


    static void printByteArray( byte[] aBytes )
    {
      for( int i = 0; i < aBytes.length; ++i )
      {
        System.out.print(aBytes[i]);
        System.out.print(",");
      }
      System.out.println();
    }

    static void printCharCodes( byte[] aBytes )
    {
      for( int i = 0; i < aBytes.length; ++i )
        System.out.print((char) aBytes[i]);
      System.out.println();
    }

    /**
     * Prints the input bytes, the encoded characters, then the decoded bytes, so a round trip can
     * be checked by eye.
     */
    static void unittest( byte[] aData )
    {
      System.out.println("--------------------------------------------------------");
      printByteArray( aData );

      byte [] a1 = encode( aData );      

      printCharCodes(a1);

      try {
          byte[] a2 = decode( a1 );
          printByteArray( a2 );
      }
      catch( Exception e ) {
          System.out.println("Decoding exception");
      }

    }

  static public void main( String[] args )
    {
      byte[] t = {1,2,3,4,5};
      unittest( t );

      t = new byte[] {1,2,3,4,5,6};
      unittest( t );

      t = new byte[] {1,2,3,4,5,6,7};
      unittest( t );

      t = new byte[256];
      for( int i = 0; i < 256; ++i )
        t[i] = (byte) i;
      unittest( t );
    }
}
