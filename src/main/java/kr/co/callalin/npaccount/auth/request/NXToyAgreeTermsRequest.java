package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.NXToyRequest;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * Sends the user's answer to each term (isAgree); answered with an NXToyAgreeTermResult.
 */
public class NXToyAgreeTermsRequest extends NXToyRequest {
    public final List<NXToyTerm> terms;

    public NXToyAgreeTermsRequest(List<NXToyTerm> terms) {
        this.terms = terms;
    }
}
