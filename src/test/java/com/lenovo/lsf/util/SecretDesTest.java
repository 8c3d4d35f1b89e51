/*
 * Checks that SecretDes turns a string into BASE64 ciphertext and back unchanged, that its main
 * prints a demo built from the same encryption, and that malformed BASE64 ends in
 * CEFormatException.
 */
package com.lenovo.lsf.util;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** SecretDes round trip, its demo, and BASE64 input it refuses. */
public class SecretDesTest {

    @Test
    public void encryptedStringComesBackAndMainPrintsItsDemo() throws Exception {
        String note = "861740010009461 笔记 long enough to need more than one line of BASE64 text";
        String enc = SecretDes.getEncString(note);
        assertEquals(note, SecretDes.getDesString(enc));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Capturing in UTF-8 lets the demo's Chinese label compare as text, and the finally block
        // puts System.out back even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SecretDes.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The ciphertext is rebuilt here, so this only matches if encrypting the same input always
        // gives the same text.
        assertTrue(printed.toString("UTF-8").startsWith("des demo\nkey=DES_KEY_PLACEHOLDER\n密文="
                + SecretDes.getEncString("861740010009461") + "\n"));
    }

    @Test
    public void malformedBase64EndsInCEFormatException() {
        assertThrows(CEFormatException.class, () -> SecretDes.getDesString("JRKu$RAj"));
    }
}
