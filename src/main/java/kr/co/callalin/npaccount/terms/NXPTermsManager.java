/*
 * Works with lists of NXToyTerm for the terms dialog: it checks whether the required terms are
 * agreed, indexes terms by ID, sends the answers to the account service and shows one term's text.
 * Both request methods post through the shared request postman and act only in its completion
 * callback. agree passes the raw result on to the listener. showTermsDetail instead shows a toast
 * on error, or otherwise an alert with the first term returned. The singleton keeps no state
 * between calls.
 */
package kr.co.callalin.npaccount.terms;

import android.app.Activity;
import android.widget.Toast;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.auth.request.NXToyAgreeTermsRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsDetailRequest;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPTermsManager {
    private static final NXPTermsManager instance = new NXPTermsManager();

    public static NXPTermsManager getInstance() {
        return instance;
    }

    /**
     * True when every required term (isOptional -1) is agreed (isAgree 1).
     */
    public boolean isAgreeAllRequiredTerms(List<NXToyTerm> terms) {
        // An empty list yields true, because no required term is left unagreed, and any isOptional
        // other than -1 never blocks. For example, terms with (isOptional, isAgree) of (-1,1) and
        // (1,0) give true, while (-1,0) gives false.
        for (NXToyTerm term : terms) {
            if (term.isOptional == -1 && term.isAgree != 1) {
                return false;
            }
        }
        return true;
    }

    public Map<Integer, NXToyTerm> termsListToTermsMap(List<NXToyTerm> terms) {
        // LinkedHashMap keeps the list order when iterated; a repeated termID keeps the later term
        // object at the first one's position.
        Map<Integer, NXToyTerm> termsMap = new LinkedHashMap<>();
        for (NXToyTerm term : terms) {
            termsMap.put(term.termID, term);
        }
        return termsMap;
    }

    /**
     * Sends each term's answer to the account service; the listener gets an NXToyAgreeTermResult
     * or the error.
     */
    public void agree(Activity activity, List<NXToyTerm> terms, final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyAgreeTermsRequest(terms), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * Shows the term's title and text, fetched from the account service, in an alert.
     */
    public void showTermsDetail(final Activity activity, int termsId) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetTermsDetailRequest(termsId), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // A nonzero code shows the error text followed by its code in parentheses and
                // skips the alert; for example, errorText "Busy" with code 503 shows "Busy(503)".
                if (result.errorCode != 0) {
                    Toast.makeText(activity, String.format(result.errorText + "(%d)", result.errorCode), Toast.LENGTH_LONG).show();
                    return;
                }
                // The reply's first term is taken as the one requested.
                NXToyTerm term = ((NXToyTermResult) result).result.terms.get(0);
                new NXPAlertDialog.Builder(activity)
                        .setTitle(term.title)
                        .setMessage(term.contents)
                        .setPositiveButton(activity.getString(R.string.confirm), null)
                        .create()
                        .show();
            }
        });
    }
}
