package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.NXToyRequest;

/**
 * Asks for a terms list by its name, such as "app"; answered with an NXToyTermsListResult.
 */
public class NXToyGetTermsListRequest extends NXToyRequest {
    public final String termsListName;

    public NXToyGetTermsListRequest(String termsListName) {
        this.termsListName = termsListName;
    }
}
