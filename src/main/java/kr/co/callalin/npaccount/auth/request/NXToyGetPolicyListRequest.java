package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.NXToyRequest;

/**
 * Asks for the policies of a kind, such as "terms"; answered with an NXToyPolicyResult.
 */
public class NXToyGetPolicyListRequest extends NXToyRequest {
    public final String policyType;

    public NXToyGetPolicyListRequest(String policyType) {
        this.policyType = policyType;
    }
}
