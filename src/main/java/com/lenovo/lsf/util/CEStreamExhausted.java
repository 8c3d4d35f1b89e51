/*
 * Checked exception with no message or extra state, signalling that input ran out.
 */
package com.lenovo.lsf.util;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
}
