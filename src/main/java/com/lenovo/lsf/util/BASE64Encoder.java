package com.lenovo.lsf.util;

import java.util.Base64;

/**
 * Encodes bytes as BASE64 text, 76 characters a line, lines joined by '\n'.
 */
public class BASE64Encoder {

    public String encode(byte[] aBuffer) {
        return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(aBuffer);
    }
}
