/*
 * Compares Base64t's encoding with the JDK's standard encoder and checks that decode reverses it.
 * It also checks that decode rejects input whose length is not a multiple of four.
 */
package com.pridaria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;

public class Base64tTest {

  @Test
  public void encodesLikeTheJdkAndDecodesBackForEachPadding() throws Exception {
    // lengths 3, 4 and 5 end in no padding, "==" and "="
    for (int length = 3; length <= 5; length++) {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++) {
        // The byte cast wraps, so i=1 gives 288, which is stored as 32.
        data[i] = (byte) (0xFB + i * 37);
      }
      byte[] encoded = Base64t.encode(data);
      assertEquals(Base64.getEncoder().encodeToString(data), new String(encoded));
      assertArrayEquals(data, Base64t.decode(encoded));
    }
  }

  @Test(expected = Exception.class)
  public void decodeRefusesALengthThatIsNotAMultipleOfFour() throws Exception {
    Base64t.decode("QUJDRA=".getBytes());
  }
}
