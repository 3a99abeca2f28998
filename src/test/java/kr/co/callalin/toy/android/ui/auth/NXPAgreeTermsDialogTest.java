/*
 * Robolectric tests of NXPAgreeTermsDialog shown in a KaiserActivity. The dialog loads terms
 * through NXToyRequestPostman, shows one row per term with a check box and a view button, and
 * reports a result through its listener. Each test seeds the postman with terms, and the Korean
 * tests also with a phone number policy. It then shows the dialog for a list of term ids, taps
 * views and idles the main looper so that posted work runs. Assertions read the rows, button
 * states, toasts, the agreements the postman recorded and the collected results.
 */
package kr.co.callalin.toy.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.kaiser.KaiserActivity;
import com.callalin.npaccount.R;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kr.co.callalin.npaccount.auth.result.NXToyAgreeTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.push.NXPPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NXPAgreeTermsDialogTest {
    /**
     * Shared postman; the reset in setUp clears whatever earlier tests seeded or recorded.
     */
    private final NXToyRequestPostman postman = NXToyRequestPostman.getInstance();
    /**
     * Results in arrival order; tests read index 0 for the first result.
     */
    private final List<NXToyResult> results = new ArrayList<>();
    private KaiserActivity activity;
    private NXPAgreeTermsDialog dialog;

    @Before
    public void setUp() {
        postman.reset();
        // Version 1 by default; the Korean tests switch to 2, which the dialog answers with an
        // extra night push row.
        NXPPush.setPushServiceVersion(1);
        activity = Robolectric.buildActivity(KaiserActivity.class).setup().get();
    }

    /**
     * contents is the title plus " text", which the view button's alert is expected to show; the
     * tests use isOptional -1 for required terms and 1 for optional ones.
     */
    public static NXToyTerm term(int id, int isOptional, String title, String... types) {
        NXToyTerm term = new NXToyTerm();
        term.termID = id;
        term.isOptional = isOptional;
        term.title = title;
        term.contents = title + " text";
        term.type = new ArrayList<>(Arrays.asList(types));
        return term;
    }

    /**
     * additionalTerms are the term ids to ask for; the idle at the end lets the terms load finish
     * before the test looks at the rows.
     */
    private void show(boolean saveList, boolean cancelConfirm, Integer... additionalTerms) {
        dialog = NXPAgreeTermsDialog.newInstance(activity, new ArrayList<>(Arrays.asList(additionalTerms)));
        dialog.setResultListener(results::add);
        dialog.setSaveTermsListFlag(saveList);
        dialog.setIsCancelConfirmFlag(cancelConfirm);
        dialog.show(activity.getFragmentManager(), NXPAgreeTermsDialog.TAG);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return dialog.getDialog().findViewById(id);
    }

    private LinearLayout row(int index) {
        // In each row, child 0 is the check box and child 2 opens the term's text.
        return (LinearLayout) ((LinearLayout) view(R.id.nxp_terms_list)).getChildAt(index);
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private void tapCheckBox(int row) {
        row(row).getChildAt(0).performClick();
        idle();
    }

    private int rowCount() {
        return ((LinearLayout) view(R.id.nxp_terms_list)).getChildCount();
    }

    private void giveTerms(NXToyTerm... terms) {
        // Answers the app terms request; called with no terms, it makes the next load or agreement
        // fail.
        postman.putTermsList("app", new ArrayList<>(Arrays.asList(terms)));
    }

    @Test
    public void loadFailureGoesToTheListenerAndCloses() {
        // No terms were given, so loading fails with ERROR_NOT_FOUND.
        show(false, false, 1);
        assertEquals(NXToyRequestPostman.ERROR_NOT_FOUND, results.get(0).errorCode);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void onlyUnansweredAdditionalTermsShow() {
        NXToyTerm agreed = term(3, -1, "Answered");
        agreed.isAgree = 1;
        giveTerms(term(1, -1, "Service"), term(2, 1, "Not listed"), agreed);
        // Of ids 1 and 3, only term 1 shows: term 2 was not asked for, and term 3 already has
        // isAgree 1.
        show(false, false, 1, 3);
        assertEquals(1, rowCount());
        // Start stays off while the required term is unchecked; agree-all can be used at once.
        assertFalse(view(R.id.nxp_terms_left_button).isEnabled());
        assertTrue(view(R.id.nxp_terms_right_button).isEnabled());
    }

    @Test
    public void termsOutsideTheListAreAgreedWithoutShowing() {
        giveTerms(term(2, 1, "Not listed"));
        // No requested id is among the loaded terms, yet term 2 must be sent as agreed and a
        // success result must come back with no dialog left.
        show(false, false, 9);
        assertFalse(dialog.isAdded());
        assertEquals(1, postman.getAgreements().get(0).isAgree);
        assertEquals(0, results.get(0).errorCode);
    }

    /** Shows term 1, required, with push service version 2 and an unagreed phone-number policy (term 30). */
    private void showWithNightPushAndPhonePolicy() {
        NXPPush.setPushServiceVersion(2);
        NXToyPolicy phone = new NXToyPolicy();
        phone.code = 2505;
        phone.terms = new ArrayList<>(List.of(term(30, -1, "Phone number")));
        postman.putPolicyList("terms", new ArrayList<>(List.of(phone)));
        giveTerms(term(1, -1, "Service"));
        show(false, false, 1);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreaAddsNightPushAndPhonePolicyTermsAndDropsADeclinedNightPush() {
        showWithNightPushAndPhonePolicy();
        // The rows are the service term, night push and phone term 30.
        assertEquals(3, rowCount());

        // Checking rows 0 and 2 leaves night push declined, so only terms 1 and 30 are sent.
        tapCheckBox(0);
        tapCheckBox(2);
        tap(R.id.nxp_terms_left_button);
        assertEquals(List.of(1, 30), postman.getAgreements().stream().map(t -> t.termID).toList());
        assertTrue(results.get(0) instanceof NXToyAgreeTermResult);

        // Once agreed, the phone policy's terms are not asked again.
        results.clear();
        show(false, false, 1);
        assertEquals(1, rowCount());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void retryAfterAFailedAgreementSendsTheLatestAnswersOfLocalTerms() {
        showWithNightPushAndPhonePolicy();
        tapCheckBox(0);
        tapCheckBox(2);
        // The account server no longer holds term 1, so this request fails and the dialog stays.
        giveTerms();
        tap(R.id.nxp_terms_left_button);
        assertTrue(results.isEmpty());

        // Night push, declined the first time, is now agreed; the phone term is now declined.
        giveTerms(term(1, -1, "Service"));
        // Row 1, night push, is now checked, and row 2 is now unchecked.
        tapCheckBox(1);
        tapCheckBox(2);
        tap(R.id.nxp_terms_left_button);
        // Pairs each sent term id with its isOptional: term 1 with -1, night push as term -1 with
        // 1, and term 30 with 2.
        Map<Integer, Integer> sent = postman.getAgreements().stream().collect(Collectors.toMap(t -> t.termID, t -> t.isOptional));
        assertEquals(Map.of(1, -1, -1, 1, 30, 2), sent);
    }

    @Test
    public void checkBoxTogglesTheStartButtonAndViewShowsTheText() {
        giveTerms(term(1, -1, "Service"), term(2, 1, "Marketing"));
        show(false, false, 1, 2);
        tapCheckBox(0);
        assertTrue(view(R.id.nxp_terms_left_button).isEnabled());
        tapCheckBox(0);
        assertFalse(view(R.id.nxp_terms_left_button).isEnabled());

        // Child 2 of row 1 opens an alert with that term's contents.
        row(1).getChildAt(2).performClick();
        idle();
        assertEquals("Marketing text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void agreeAllSendsTheAgreementWithTheShiftedDateToast() {
        giveTerms(term(1, -1, "Service"), term(2, 1, "Ads", "toast"));
        show(false, false, 1, 2);
        // Agree-all checks both terms and sends them in one go.
        tap(R.id.nxp_terms_right_button);

        assertEquals(2, postman.getAgreements().size());
        NXToyAgreeTermResult result = (NXToyAgreeTermResult) results.get(0);
        assertEquals(postman.getLastAgreeAt(), result.result.agreeAt);
        // agreeAt is read as yyyyMMddHHmmss and moved nine hours ahead; for example, a 20:00 time
        // becomes 05:00 on the next day, and the toast must contain that day's date.
        String koreanDate = LocalDateTime.parse(result.result.agreeAt, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                .plusHours(9).toLocalDate().toString();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(koreanDate));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void startWithARequiredTermUnansweredToastsAndStays() {
        giveTerms(term(1, -1, "Service"));
        show(false, false, 1);
        // The start button is off; a tap reaching it still finds the required term unanswered.
        view(R.id.nxp_terms_left_button).setEnabled(true);
        tap(R.id.nxp_terms_left_button);
        assertEquals(activity.getString(R.string.need_terms_agree), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        assertTrue(postman.getAgreements().isEmpty());
    }

    @Test
    public void saveFlagReturnsTheListInsteadOfSending() {
        giveTerms(term(1, -1, "Service"));
        // With the save flag set, the list goes back to the listener and nothing is sent.
        show(true, false, 1);
        tap(R.id.nxp_terms_right_button);
        NXToyTermResult result = (NXToyTermResult) results.get(0);
        assertEquals(1, result.result.terms.get(0).isAgree);
        // The term in the returned list has an empty title.
        assertEquals("", result.result.terms.get(0).title);
        assertTrue(postman.getAgreements().isEmpty());
    }

    @Test
    public void refusedAgreementToastsTheError() {
        giveTerms(term(1, -1, "Service"));
        show(false, false, 1);
        // Resetting the postman after loading makes the agreement request fail with Not
        // found(404).
        postman.reset();
        tap(R.id.nxp_terms_right_button);
        assertEquals("Not found(404)", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void backCancelsButNotWhileLoading() {
        giveTerms(term(1, -1, "Service"));
        dialog = NXPAgreeTermsDialog.newInstance(activity, new ArrayList<>(List.of(1)));
        dialog.setResultListener(results::add);
        dialog.show(activity.getFragmentManager(), NXPAgreeTermsDialog.TAG);
        // The dialog was shown without idle, so it is added while its terms load still waits on
        // the main looper.
        activity.getFragmentManager().executePendingTransactions();
        // Back is ignored during loading.
        dialog.getDialog().onBackPressed();
        assertTrue(results.isEmpty());

        idle();
        // After the load, back cancels with LOGIN_USER_CANCELED, and the next idle removes the
        // dialog.
        dialog.getDialog().onBackPressed();
        assertEquals(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), results.get(0).errorCode);
        idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void closeWithCancelConfirmAsksFirst() {
        giveTerms(term(1, -1, "Service"));
        show(false, true, 1);
        // With cancel confirm on, close only opens a confirmation alert and gives no result yet.
        tap(R.id.nxp_terms_close_button);
        assertTrue(results.isEmpty());

        // The alert's positive button confirms, and the cancel result follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), results.get(0).errorCode);
    }
}
