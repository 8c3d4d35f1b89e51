package com.lenovo.lsf.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes BASE64 text; line breaks and other white space are skipped. Any other character that is
 * not BASE64, or a wrong length or padding, ends in CEFormatException.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String inputString) throws IOException {
        try {
            return Base64.getDecoder().decode(inputString.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new CEFormatException("BASE64Decoder: " + e.getMessage());
        }
    }
}
