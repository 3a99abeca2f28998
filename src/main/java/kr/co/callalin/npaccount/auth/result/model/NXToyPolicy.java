package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

/**
 * A policy and the terms it takes; isTermsAgree is 1 once they are agreed, else 0.
 */
public class NXToyPolicy {
    public int code;
    public int isTermsAgree;
    public List<NXToyTerm> terms;
}
