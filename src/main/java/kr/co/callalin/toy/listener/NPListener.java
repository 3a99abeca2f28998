/*
 * Callback that receives a request's NXToyResult, success or error alike.
 */
package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NPListener {
    void onResult(NXToyResult result);
}
