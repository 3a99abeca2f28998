/*
 * Each request is answered at once on the calling thread, under the instance lock, and only the
 * listener call is posted to the main looper. Every answer hands out copies, so a caller that
 * edits them leaves the held terms unchanged, while agreeing edits the held terms themselves. An
 * agreement checks every term ID before it records anything, so one unknown ID records nothing and
 * leaves the stamp as it was. Each held term with an answered ID takes the answer, whether it sits
 * in a terms list or in a policy.
 */
package com.callalin.core.requestpostman;

import android.os.Handler;
import android.os.Looper;

import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kr.co.callalin.npaccount.auth.request.NXToyAgreeTermsRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyListRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsDetailRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.npaccount.auth.result.NXToyAgreeTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;

/**
 * Stand-in for the account server (a sign-in service, not rebuilt here). It answers the SDK's
 * requests in-process, on the main thread as a network answer would arrive, from the terms lists
 * and policies it holds: none until a run or test puts some. It records each agreement, marks the
 * held terms answered (and a policy agreed once all its terms are), and stamps agreeAt with its
 * clock, yyyyMMddHHmmss in UTC. Unknown lists, policies or terms answer ERROR_NOT_FOUND.
 */
public class NXToyRequestPostman {
    public static final int ERROR_NOT_FOUND = 404;

    private static final NXToyRequestPostman instance = new NXToyRequestPostman();

    private final Map<String, List<NXToyTerm>> termsLists = new HashMap<>();
    private final Map<String, List<NXToyPolicy>> policyLists = new HashMap<>();
    private final List<NXToyTerm> agreements = new ArrayList<>();
    private String lastAgreeAt;

    public static NXToyRequestPostman getInstance() {
        return instance;
    }

    public synchronized void putTermsList(String name, List<NXToyTerm> terms) {
        termsLists.put(name, terms);
    }

    public synchronized void putPolicyList(String type, List<NXToyPolicy> policies) {
        policyLists.put(type, policies);
    }

    /** Every term answer received so far, oldest first. */
    public synchronized List<NXToyTerm> getAgreements() {
        return new ArrayList<>(agreements);
    }

    public synchronized String getLastAgreeAt() {
        return lastAgreeAt;
    }

    /** Forgets every list, policy and agreement. */
    public synchronized void reset() {
        termsLists.clear();
        policyLists.clear();
        agreements.clear();
        lastAgreeAt = null;
    }

    public void postRequest(NXToyRequest request, final NXToyRequestListener listener) {
        final NXToyResult result = answer(request);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(result));
    }

    private synchronized NXToyResult answer(NXToyRequest request) {
        if (request instanceof NXToyGetTermsListRequest) {
            List<NXToyTerm> terms = termsLists.get(((NXToyGetTermsListRequest) request).termsListName);
            if (terms == null) {
                return notFound("terms list");
            }
            NXToyTermsListResult result = new NXToyTermsListResult();
            result.result.terms = copies(terms);
            return result;
        }
        if (request instanceof NXToyGetPolicyListRequest) {
            List<NXToyPolicy> policies = policyLists.get(((NXToyGetPolicyListRequest) request).policyType);
            if (policies == null) {
                return notFound("policy list");
            }
            NXToyPolicyResult result = new NXToyPolicyResult();
            result.result.policy = new ArrayList<>();
            for (NXToyPolicy policy : policies) {
                NXToyPolicy copy = new NXToyPolicy();
                copy.code = policy.code;
                copy.isTermsAgree = policy.isTermsAgree;
                copy.terms = policy.terms == null ? null : copies(policy.terms);
                result.result.policy.add(copy);
            }
            return result;
        }
        if (request instanceof NXToyGetTermsDetailRequest) {
            NXToyTerm term = find(((NXToyGetTermsDetailRequest) request).termID);
            if (term == null) {
                return notFound("terms");
            }
            NXToyTermResult result = new NXToyTermResult();
            result.result.terms = copies(List.of(term));
            return result;
        }
        if (request instanceof NXToyAgreeTermsRequest) {
            return agree(((NXToyAgreeTermsRequest) request).terms);
        }
        return new NXToyResult(ERROR_NOT_FOUND, "Unknown request", request.getClass().getName(), 0);
    }

    private NXToyResult agree(List<NXToyTerm> answers) {
        for (NXToyTerm answer : answers) {
            // The night-push consent is a term of the push service, not of a held list.
            boolean nightPush = answer.type != null && answer.type.contains("nightpush");
            if (!nightPush && find(answer.termID) == null) {
                return notFound("terms");
            }
        }
        lastAgreeAt = stamp();
        for (NXToyTerm answer : answers) {
            agreements.add(copy(answer));
            for (List<NXToyTerm> terms : allTerms()) {
                for (NXToyTerm term : terms) {
                    if (term.termID == answer.termID) {
                        term.isAgree = answer.isAgree;
                    }
                }
            }
        }
        for (List<NXToyPolicy> policies : policyLists.values()) {
            for (NXToyPolicy policy : policies) {
                if (policy.terms != null && policy.terms.stream().allMatch(term -> term.isAgree == 1)) {
                    policy.isTermsAgree = 1;
                }
            }
        }
        NXToyAgreeTermResult result = new NXToyAgreeTermResult();
        result.result.agreeAt = lastAgreeAt;
        return result;
    }

    private List<List<NXToyTerm>> allTerms() {
        List<List<NXToyTerm>> all = new ArrayList<>(termsLists.values());
        for (List<NXToyPolicy> policies : policyLists.values()) {
            for (NXToyPolicy policy : policies) {
                if (policy.terms != null) {
                    all.add(policy.terms);
                }
            }
        }
        return all;
    }

    private NXToyTerm find(int termID) {
        for (List<NXToyTerm> terms : allTerms()) {
            for (NXToyTerm term : terms) {
                if (term.termID == termID) {
                    return term;
                }
            }
        }
        return null;
    }

    private static String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static NXToyResult notFound(String what) {
        return new NXToyResult(ERROR_NOT_FOUND, "Not found", "No such " + what, 0);
    }

    private static List<NXToyTerm> copies(List<NXToyTerm> terms) {
        List<NXToyTerm> copies = new ArrayList<>();
        for (NXToyTerm term : terms) {
            copies.add(copy(term));
        }
        return copies;
    }

    private static NXToyTerm copy(NXToyTerm term) {
        NXToyTerm copy = new NXToyTerm();
        copy.termID = term.termID;
        copy.isOptional = term.isOptional;
        copy.isAgree = term.isAgree;
        copy.optional = term.optional;
        copy.title = term.title;
        copy.contents = term.contents;
        copy.type = term.type == null ? null : new ArrayList<>(term.type);
        return copy;
    }
}
