/*
 * Callback that receives the NXToyResult of a finished account request.
 */
package com.callalin.core.requestpostman.interfaces;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NXToyRequestListener {
    void onComplete(NXToyResult result);
}
