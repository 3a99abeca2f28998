package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.NXToyRequest;

/**
 * Asks for one term with its text; answered with an NXToyTermResult holding that term.
 */
public class NXToyGetTermsDetailRequest extends NXToyRequest {
    public final int termID;

    public NXToyGetTermsDetailRequest(int termID) {
        this.termID = termID;
    }
}
