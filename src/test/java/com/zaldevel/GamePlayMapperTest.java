/*
 * Checks that toBytes keeps the low eight bits of each char, so U+03E8 becomes 0xE8.
 */
package com.zaldevel;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GamePlayMapperTest {

    @Test
    public void toBytesKeepsLowEightBitsOfEachChar() {
        assertArrayEquals(new byte[] {'A', (byte) 0xE8}, GamePlayMapper.toBytes(new char[] {'A', '\u03E8'}));
    }
}
