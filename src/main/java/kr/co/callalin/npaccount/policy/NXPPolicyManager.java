/*
 * Fetches the policies of one kind through the shared request postman and hands the postman's
 * reply to the caller's NPListener as it is, error or not. The caller checks the error code and
 * then casts the reply to NXToyPolicyResult.
 */
package kr.co.callalin.npaccount.policy;

import android.app.Activity;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyListRequest;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPolicyManager {
    private static final NXPPolicyManager instance = new NXPPolicyManager();

    public static NXPPolicyManager getInstance() {
        return instance;
    }

    /**
     * Asks the account service for the policies of a kind; the listener gets an NXToyPolicyResult.
     */
    public void getPolicyListV1(Activity activity, String policyType, final NPListener listener) {
        // The listener is called without a null check, so callers must pass one.
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetPolicyListRequest(policyType), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                listener.onResult(result);
            }
        });
    }
}
