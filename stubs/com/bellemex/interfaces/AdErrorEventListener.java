/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.interfaces;

import com.bellemex.exception.ExceptionTypes;

public interface AdErrorEventListener {
    void onFailedWithError(Object sender, ExceptionTypes exceptionType, String errorString, Exception exception);
}
