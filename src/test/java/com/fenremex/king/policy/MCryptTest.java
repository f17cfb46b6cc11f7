/*
 * Checks that decrypt throws on text that is not hex of whole cipher blocks.
 */
package com.fenremex.king.policy;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MCryptTest {
    @Test
    public void refusesTextThatIsNotItsCipher() {
        MCrypt crypt = new MCrypt(RuntimeEnvironment.getApplication());
        assertThrows(Exception.class, () -> crypt.decrypt(""));
        // The even length passes the first check, so the throw comes from parsing the non-hex
        // pairs.
        assertThrows(Exception.class, () -> crypt.decrypt("not hex, but of even length"));
        // This is valid hex but only 3 bytes, short of one 16-byte block, so the cipher step
        // throws.
        assertThrows(Exception.class, () -> crypt.decrypt("0a1b2c"));
    }
}
