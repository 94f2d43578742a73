/*
 * Checks MD2 of the empty string and of "abc" against fixed digests, which must come out as
 * lowercase hex.
 */
package com.pridaria.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD2Test {

  @Test
  public void givesTheKnownDigestsInLowercaseHex() {
    assertEquals("8350e5a3e24c153df2275c9f80692773", new MD2().getDigest(""));
    assertEquals("da853b0d3f88d99b30283a69e6ded6bb", new MD2().getDigest("abc"));
  }
}
