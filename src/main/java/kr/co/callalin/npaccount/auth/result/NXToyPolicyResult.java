/*
 * Holds the reply to a policy-list request; result.policy lists each policy with its agreement
 * flag and its terms.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;

public class NXToyPolicyResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        public List<NXToyPolicy> policy;
    }
}
