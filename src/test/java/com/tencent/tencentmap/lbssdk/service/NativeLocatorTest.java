/*
 * Checks that NativeLocator's library loads and that each of v, o and g returns -1 for the
 * arguments given here.
 */
package com.tencent.tencentmap.lbssdk.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLocatorTest {
    @Test
    public void loadsItsLibraryAndEachCallReturns() {
        assertEquals(-1, NativeLocator.v("value"));
        assertEquals(-1, NativeLocator.o(new byte[] {1, 2}));
        assertEquals(-1, NativeLocator.g());
    }
}
