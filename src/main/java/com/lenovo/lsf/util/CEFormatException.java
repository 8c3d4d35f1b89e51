/*
 * Checked exception that carries a message describing a data format error.
 */
package com.lenovo.lsf.util;

import java.io.IOException;

public class CEFormatException extends IOException{

    public CEFormatException(String detailStr) {
        super(detailStr);
    }
}
