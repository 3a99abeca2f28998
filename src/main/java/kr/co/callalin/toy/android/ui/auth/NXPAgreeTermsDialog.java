/*
 * Shows the app's terms that still need an answer and reports the outcome through the NPListener
 * set by setResultListener. onActivityCreated posts the terms-list request, and onComplete either
 * forwards an error or fills agreeTermsList. In Korea, onComplete also waits for the policy list
 * before onShowTermsView decides whether anything must be displayed. Checkbox and button callbacks
 * from NXPTermsView change isAgree on that shared list. onAgree then either hands the list
 * straight back when saveTermsListFlag is set, or sends it through NXPTermsManager.agree. isAgree
 * is 0 for unanswered, 1 for agreed and 2 for declined. isOptional 0 marks terms added here, which
 * onAgree turns into 1 or 2.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.view.NXToast;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.npaccount.auth.result.NXToyAgreeTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.view.NXPTermsItem;
import kr.co.callalin.toy.android.ui.auth.view.NXPTermsView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPAgreeTermsDialog extends NPDialogBase implements NXToyRequestListener, NXPTermsView.NXPTermsAgreementStateChangeListener, NXPTermsView.NXPTermsAgreementButtonClickListener, NXPTermsView.NXPTermsViewContentsButtonClickListener {
    public static final String TAG = "NXPAgreeTermsDialog";

    public static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";

    private static final String KEY_ADDITIONAL_TERMS_LIST = "additionalTermsList";
    /**
     * termID given to the locally built night-push term; onCheckBoxClick matches terms by termID
     * together with isOptional.
     */
    private static final int FAKE_TERM_ID = -1;

    /**
     * Hour offset added by NXDateUtil.changeHour to the server's agreeAt before it is shown as a
     * date in the push toast.
     */
    public static final int UTC_KOREA = 9;
    /**
     * Policy code whose terms are appended to the list when its isTermsAgree is 0.
     */
    private static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;

    private NXPTermsView termsView;
    /**
     * Working list: server terms plus the ones added in onComplete. It is changed in place by
     * updateAgreementOfTermsState, checkbox clicks and onAgree, and is the exact list sent or
     * returned. It stays null until onComplete receives a successful result.
     */
    private List<NXToyTerm> agreeTermsList;
    /**
     * Terms still at isAgree 0 after updateAgreementOfTermsState. These are the rows the view
     * shows, and agree-all applies only to them.
     */
    private List<NXToyTerm> displayedTermsList;

    private NXPTermsManager termsManager;
    private NXPPolicyManager policyManager;
    private NXToyLocaleManager localeManager;

    private NPListener resultListener;
    /**
     * When true, back or close first asks for confirmation; confirming clears it and re-enters
     * onBackPressed for the normal cancel.
     */
    private boolean cancelConfirmFlag = false;
    /**
     * Set when any displayed term's type contains "toast"; a successful agreement then shows the
     * push-agreement toast.
     */
    private boolean viewToastFlag = false;

    /**
     * When true, nothing is sent to the server; the terms list is returned to the listener inside
     * an NXToyTermResult instead.
     */
    private boolean saveTermsListFlag = false;

    public static NXPAgreeTermsDialog newInstance(Activity activity, List<Integer> additionalTermsList) {
        NXPAgreeTermsDialog dialogFragment = new NXPAgreeTermsDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        // The list is cast for the Bundle, so callers must pass an ArrayList or null.
        bundle.putIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST, (ArrayList<Integer>) additionalTermsList);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // createView reads localeManager, which onCreateDialog sets; DialogFragment calls
        // onCreateDialog before onCreateView, so that order must hold.
        termsView = createView();
        return termsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress dialog stays up until onComplete finishes, and onBackPressed ignores back
        // while it shows.
        showProgressDialog();
        NXToyGetTermsListRequest getTermsListRequest = new NXToyGetTermsListRequest("app");
        NXToyRequestPostman.getInstance().postRequest(getTermsListRequest, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // When the base class yields no dialog, the fragment is dismissed and the managers and
        // displayedTermsList stay null.
        if (dialog == null) {
            dismiss();
        } else {
            localeManager = NXToyLocaleManager.getInstance(getActivity());
            termsManager = NXPTermsManager.getInstance();
            policyManager = NXPPolicyManager.getInstance();
            displayedTermsList = new ArrayList<>();
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is in flight.
        if (isShowingProgressDialog()) {
            return;
        }
        if (cancelConfirmFlag) {
            showCancelConfirmAlert();
        } else {
            if (resultListener != null) {
                String message = localeManager.getString(R.string.npres_logincancel);
                // A cancel is reported as LOGIN_USER_CANCELED tagged AgreeTerms before the base
                // class handles back.
                resultListener.onResult(new NXToyResult(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), message, message, NXToyRequestTag.AgreeTerms.getValue()));
            }
            super.onBackPressed();
        }
    }

    private NXPTermsView createView() {
        NXPTermsView nxpTermsView = (NXPTermsView) View.inflate(getActivity(), R.layout.nxp_terms_view, null);
        // Kept hidden until onShowTermsView finds terms to display; when none need an answer, the
        // dialog closes without ever showing it.
        nxpTermsView.setVisibility(View.GONE);
        nxpTermsView.setTermsAgreementButtonClickListener(this);
        nxpTermsView.setTermsAgreementStateChangeListener(this);
        nxpTermsView.setTermsViewContentButtonClickListener(this);

        nxpTermsView.setTitleText(localeManager.getString(R.string.npterms_terms_header));
        nxpTermsView.setDescriptionTextView(localeManager.getString(R.string.npres_terms_description_text));

        nxpTermsView.setLeftButtonText(localeManager.getString(R.string.npterms_start_btn));
        // Both buttons start disabled; onShowTermsView enables them once the list is set.
        nxpTermsView.setLeftButtonEnabled(false);

        nxpTermsView.setRightButtonText(localeManager.getString(R.string.npterms_agree_all_and_start_btn));
        nxpTermsView.setRightButtonEnabled(false);

        nxpTermsView.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // Close goes through onBackPressed, so it gets the same progress guard,
                // confirmation and cancel result.
                NXPAgreeTermsDialog.this.onBackPressed();
            }
        });
        return nxpTermsView;
    }

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setSaveTermsListFlag(boolean isSaveTermListFlag) {
        saveTermsListFlag = isSaveTermListFlag;
    }

    public void setIsCancelConfirmFlag(boolean isCancelConfirmFlag) {
        this.cancelConfirmFlag = isCancelConfirmFlag;
    }

    /**
     * Auto-agrees (isAgree 1) every term whose isOptional is nonzero and whose termID is not in
     * the additionalTermsList argument. Only listed ids and isOptional-0 terms can therefore stay
     * unanswered. Example: the argument is [3] and terms 3 and 5 both have isOptional -1; term 5
     * becomes agreed, and term 3 keeps its server value. A null argument changes nothing.
     */
    private void updateAgreementOfTermsState() {
        List<Integer> additionalTermsList = getArguments().getIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST);

        if (additionalTermsList == null) {
            return;
        }

        for (NXToyTerm npTerms : agreeTermsList) {
            boolean didAgree = true;
            for (int i = 0; i < additionalTermsList.size(); i++) {
                int shouldAgreeTermsId = additionalTermsList.get(i);
                if (shouldAgreeTermsId == npTerms.termID) {
                    didAgree = false;
                    break;
                }
            }

            // Terms added in onComplete carry isOptional 0, so they are never auto-agreed and
            // always reach the user.
            if (npTerms.isOptional != 0 && didAgree) {
                npTerms.isAgree = 1;
            }
        }
    }

    /**
     * Returns false at the first term with isOptional -1 still at isAgree 0; a declined term (2)
     * does not block, and an empty list gives true.
     */
    private boolean isAgreeAllTerms() {
        boolean result = true;
        if (!agreeTermsList.isEmpty()) {
            for (NXToyTerm terms : agreeTermsList) {
                if (terms.isOptional == -1 && terms.isAgree == 0) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    private void showToastOfPushAgreement(String date) {
        String currentDate;
        // An empty date means there is no server timestamp, as on the saveTermsListFlag path, so
        // today's date in yyyy-MM-dd is used; date must not be null.
        if (date.equals("")) {
            currentDate = NXDateUtil.getTodayDateString(DATE_FORMAT_TYPE_B);
        } else {
            currentDate = date;
        }

        String toastMessage = localeManager.getString(R.string.npres_ad_information_toast_on);
        toastMessage = toastMessage.replace("{%DATE}", currentDate);

        NXToast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT, Gravity.NO_GRAVITY).show();
    }

    private void showCancelConfirmAlert() {
        NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(getActivity());
        builder.setMessage(localeManager.getString(R.string.npres_term_cancel_confirm_msg))
                .setCancelable(false)
                .setPositiveButton(localeManager.getString(R.string.confirm), new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        // Cleared first so the re-entered onBackPressed takes the cancel branch
                        // instead of showing the alert again; the null negative listener just
                        // closes the alert and leaves the dialog open.
                        cancelConfirmFlag = false;
                        NXPAgreeTermsDialog.this.onBackPressed();
                    }
                })
                .setNegativeButton(localeManager.getString(R.string.npres_cancel), null);

        builder.create().show();
    }

    @Override
    public void onComplete(final NXToyResult result) {
        // Any nonzero errorCode from the terms request is passed on unchanged, and the dialog
        // closes without showing terms.
        if (result.errorCode != 0) {
            dismissProgressDialog();
            if (resultListener != null) {
                resultListener.onResult(result);
            }
            dismiss();
        } else {
            agreeTermsList = new ArrayList<>();
            // A zero errorCode is taken to mean the result is an NXToyTermsListResult.
            final NXToyTermsListResult.ResultSet tempCurrentTermList = ((NXToyTermsListResult) result).result;

            agreeTermsList.addAll(tempCurrentTermList.terms);

            // Korea only: a night-push term is added when the push service version is 2, and
            // policy terms are requested. The view is shown only from the policy callback.
            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
                if (NXPPush.getPushServiceVersion() == 2) {
                    // Built locally with FAKE_TERM_ID and type "nightpush"; onAgree drops it from
                    // the sent list if the user declined it.
                    NXToyTerm nightPushTerms = new NXToyTerm();
                    nightPushTerms.isOptional = 0;
                    nightPushTerms.termID = FAKE_TERM_ID;
                    nightPushTerms.title = localeManager.getString(R.string.npres_night_push_terms_message);
                    nightPushTerms.type = new ArrayList<>();
                    nightPushTerms.type.add("nightpush");
                    nightPushTerms.optional = 1;
                    agreeTermsList.add(nightPushTerms);
                }

                // A failed policy request is ignored; the view still opens with the terms
                // collected so far.
                policyManager.getPolicyListV1(activity, "terms", new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        if (result.errorCode == 0) {
                            List<NXToyPolicy> policyList = ((NXToyPolicyResult) result).result.policy;
                            if (policyList != null && policyList.size() != 0) {
                                for (NXToyPolicy policy : policyList) {
                                    if (policy.terms != null && policy.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER &&
                                            policy.isTermsAgree == 0) {
                                        for (NXToyTerm terms : policy.terms) {
                                            // Retagged like the night-push term, so onAgree
                                            // resolves them from the user's answer and
                                            // updateAgreementOfTermsState never auto-agrees them.
                                            terms.isOptional = 0;
                                            terms.optional = 1;
                                        }
                                        agreeTermsList.addAll(policy.terms);
                                    }
                                }
                            }
                        }

                        // The callback may arrive off the main thread, so the view update is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onShowTermsView();
                                dismissProgressDialog();
                            }
                        });
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onShowTermsView();
                        dismissProgressDialog();
                    }
                });
            }
        }
    }

    @Override
    public void onShowTerms(String termsTitle, int termsId) {
        // Only termsId selects the detail shown; termsTitle is unused.
        termsManager.showTermsDetail(getActivity(), termsId);
    }

    @Override
    public void onCheckBoxClick(NXToyTerm terms, NXPTermsItem termsItem) {
        // The view's term is matched to the list entry by termID and isOptional. The toggle is
        // decided from the clicked term's isAgree: 1 becomes 2, any other value becomes 1. The new
        // value is written to the list entry.
        for (NXToyTerm agreeTerms : agreeTermsList) {
            if (terms.termID == agreeTerms.termID
                    && terms.isOptional == agreeTerms.isOptional) {
                boolean isAgree;
                int resId;

                if (terms.isAgree == 1) {
                    isAgree = false;
                    resId = R.drawable.terms_disagreement;
                } else {
                    isAgree = true;
                    resId = R.drawable.terms_agreement;
                }
                agreeTerms.isAgree = isAgree ? 1 : 2;
                termsItem.setCheckBoxBackgroundResource(resId);
                break;
            }
        }

        // The start button tracks whether NXPTermsManager finds every required term agreed after
        // this click.
        if (termsManager.isAgreeAllRequiredTerms(agreeTermsList)) {
            termsView.setLeftButtonEnabled(true);
        } else {
            termsView.setLeftButtonEnabled(false);
        }
    }

    @Override
    public void onRightButtonClick() {
        // Checks every displayed row and sets isAgree 1 on each list entry whose termID appears
        // among the displayed terms; hidden, already agreed terms are untouched.
        termsView.setAllCheckBoxBackgroundResource(R.drawable.terms_agreement);
        Map<Integer, NXToyTerm> displayedTermsMap = termsManager.termsListToTermsMap(displayedTermsList);

        for (NXToyTerm terms : agreeTermsList) {
            NXToyTerm displayedTerms = displayedTermsMap.get(terms.termID);
            if (displayedTerms != null) {
                terms.isAgree = 1;
            }
        }

        onAgree();
    }

    @Override
    public void onLeftButtonClick() {
        // Sends the answers exactly as set by the checkboxes.
        onAgree();
    }

    private void onAgree() {
        final List<NXToyTerm> removeTerms = new ArrayList<>();
        final List<NXToyTerm> localTerms = new ArrayList<>();
        // Locally added terms turn isOptional 0 into 1 (agreed) or 2 (declined). A declined
        // night-push term is dropped so it is not sent. A failed request undoes both, so a retry
        // resolves them again from the user's latest answers.
        for (NXToyTerm terms : agreeTermsList) {
            if (terms.isOptional == 0) {
                localTerms.add(terms);
                if (terms.isAgree == 1) {
                    terms.isOptional = 1;
                } else {
                    terms.isOptional = 2;
                    if (terms.type != null && terms.type.contains("nightpush")) {
                        removeTerms.add(terms);
                    }
                }
            }
        }

        // Removal happens before the agreement check, so the declined night-push term is already
        // gone when the toast below blocks sending.
        agreeTermsList.removeAll(removeTerms);
        ToyLog.d("currentTermList : " + agreeTermsList);

        if (agreeTermsList != null) {
            // While a term with isOptional -1 is unanswered, a toast asks for agreement, nothing
            // is sent and the dialog stays open.
            if (!isAgreeAllTerms()) {
                Toast.makeText(activity,
                        localeManager.getString(R.string.need_terms_agree), Toast.LENGTH_LONG).show();
            } else if (saveTermsListFlag == true) {
                NXToyTermResult termsResult = new NXToyTermResult();
                termsResult.errorCode = 0;
                termsResult.errorText = "";
                termsResult.errorDetail = "";
                termsResult.result.terms = agreeTermsList;

                // The same list object is in termsResult, so the listener receives these terms
                // with empty title and contents.
                for (NXToyTerm term : agreeTermsList) {
                    term.contents = "";
                    term.title = "";
                }

                if (viewToastFlag == true) {
                    showToastOfPushAgreement("");
                }

                resultListener.onResult(termsResult);
                dismiss();
            } else {
                NPListener agreeTermsListener = new NPListener() {
                    @Override
                    public void onResult(final NXToyResult result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();

                                if (result.errorCode == 0) {
                                    NXToyAgreeTermResult nxToyResult = (NXToyAgreeTermResult) result;

                                    if (viewToastFlag == true) {
                                        String agreeAt = nxToyResult.result.agreeAt;
                                        // agreeAt (yyyyMMddHHmmss) is shifted by 9 hours and then
                                        // reformatted to yyyy-MM-dd. For example, a time of 20:00
                                        // becomes 05:00 the next day, so the toast shows the
                                        // following day.
                                        String updatedDate = NXDateUtil.changeHour(agreeAt, DATE_FORMAT_TYPE_A, UTC_KOREA);
                                        String currentDate = NXDateUtil.formattedDate(updatedDate, DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B);

                                        showToastOfPushAgreement(currentDate);
                                    }

                                    resultListener.onResult(nxToyResult);
                                    dismiss();
                                } else {
                                    ToyLog.d("NXToyAgreeTermResult :" + result.toString());
                                    for (NXToyTerm terms : localTerms) {
                                        terms.isOptional = 0;
                                    }
                                    agreeTermsList.addAll(removeTerms);

                                    // The error code is appended in parentheses, e.g. errorText
                                    // "Failed" with code 500 gives "Failed(500)".
                                    String toastMsg = String.format(result.errorText + "(%d)", result.errorCode);
                                    Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                };

                // The progress dialog blocks back until the agree callback dismisses it.
                showProgressDialog();

                termsManager.agree(activity, agreeTermsList, agreeTermsListener);
            }
        }
    }

    private void onShowTermsView() {
        // An empty list means there is nothing to show. With saveTermsListFlag the empty list is
        // returned as is; otherwise agree is still called. The dialog closes at once without
        // waiting for agree's callback.
        if (agreeTermsList.isEmpty()) {
            if (saveTermsListFlag == true) {
                NXToyTermResult termsResult = new NXToyTermResult();
                termsResult.requestTag = NXToyRequestTag.AgreeTerms.getValue();
                termsResult.result.terms = agreeTermsList;
                if (resultListener != null) {
                    resultListener.onResult(termsResult);
                }
            } else {
                termsManager.agree(getActivity(), agreeTermsList, new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        if (resultListener != null) {
                            // Success is reported whatever agree's result was.
                            resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.AgreeTerms.getValue()));
                        }
                    }
                });
            }
            dismiss();
            return;
        } else {
            // Auto-agreement must run before the displayed list is built, or already settled terms
            // would be shown.
            updateAgreementOfTermsState();

            for (NXToyTerm terms : agreeTermsList) {
                if (terms.isAgree == 0) {
                    displayedTermsList.add(terms);

                    // Every term still at isAgree 0 must have a non-null type list here.
                    if (terms.type.contains("toast")) {
                        viewToastFlag = true;
                    }
                }
            }

            // Every term was already settled, so the list is sent without showing the view, and
            // success is reported whatever agree returns.
            if (displayedTermsList.isEmpty()) {
                termsManager.agree(getActivity(), agreeTermsList, new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.AgreeTerms.getValue()));
                    }
                });
                dismiss();
                return;
            }
        }

        termsView.setVisibility(View.VISIBLE);
        termsView.setTermsList(displayedTermsList, NXToyLocaleManager.getInstance().getCountry());
        // Start is enabled only if the required terms are already agreed; agree-all is always
        // available.
        termsView.setLeftButtonEnabled(termsManager.isAgreeAllRequiredTerms(agreeTermsList));
        termsView.setRightButtonEnabled(true);
    }
}
