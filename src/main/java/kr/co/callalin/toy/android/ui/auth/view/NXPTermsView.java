/*
 * Binds the child views of the inflated nxp_terms_view layout once inflation finishes, then lets
 * the dialog set texts, button states and listeners. setTermsList builds one NXPTermsItem per
 * term. It routes each check box tap to the state-change listener and each view-button tap to the
 * contents listener, passing the term object itself. As a result, a listener that changes isAgree
 * changes the caller's list. The view never changes agreement state or check box images itself;
 * the listener does that through the item or through setAllCheckBoxBackgroundResource.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.List;

/**
 * The terms dialog's view (layout nxp_terms_view): a title, a description, a row for each term,
 * left and right buttons and a close button. It hands taps to its listeners.
 */
public class NXPTermsView extends LinearLayout {

    /**
     * Gets the tapped row's term and its NXPTermsItem, so the listener can update both the model
     * and that row's check box image.
     */
    public interface NXPTermsAgreementStateChangeListener {
        void onCheckBoxClick(NXToyTerm terms, NXPTermsItem termsItem);
    }

    public interface NXPTermsAgreementButtonClickListener {
        void onRightButtonClick();

        void onLeftButtonClick();
    }

    /**
     * Receives the title and termID of the row whose view button was tapped, which is enough to
     * call NXPTermsManager.showTermsDetail.
     */
    public interface NXPTermsViewContentsButtonClickListener {
        void onShowTerms(String termsTitle, int termsId);
    }

    private TextView titleText;
    private TextView descriptionText;
    private LinearLayout termsList;
    private Button leftButton;
    private Button rightButton;
    private Button closeButton;

    private NXPTermsAgreementStateChangeListener stateChangeListener;
    private NXPTermsViewContentsButtonClickListener contentsButtonClickListener;

    public NXPTermsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain all six IDs, because every setter below uses these fields and
        // would fail before inflation completes or with an ID missing.
        titleText = findViewById(R.id.nxp_terms_title);
        descriptionText = findViewById(R.id.nxp_terms_description);
        termsList = findViewById(R.id.nxp_terms_list);
        leftButton = findViewById(R.id.nxp_terms_left_button);
        rightButton = findViewById(R.id.nxp_terms_right_button);
        closeButton = findViewById(R.id.nxp_terms_close_button);
    }

    /**
     * Sets both buttons' click handlers at once, and the single listener object receives both the
     * left and the right taps.
     */
    public void setTermsAgreementButtonClickListener(final NXPTermsAgreementButtonClickListener listener) {
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLeftButtonClick();
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRightButtonClick();
            }
        });
    }

    public void setTermsAgreementStateChangeListener(NXPTermsAgreementStateChangeListener listener) {
        stateChangeListener = listener;
    }

    public void setTermsViewContentButtonClickListener(NXPTermsViewContentsButtonClickListener listener) {
        contentsButtonClickListener = listener;
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setDescriptionTextView(String text) {
        descriptionText.setText(text);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setLeftButtonEnabled(boolean enabled) {
        leftButton.setEnabled(enabled);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setRightButtonEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
    }

    /**
     * Shows a row for each term, in the given order.
     */
    public void setTermsList(List<NXToyTerm> terms, NXLocale.COUNTRY country) {
        // Old rows are removed first, so calling this again replaces the rows rather than
        // appending to them.
        termsList.removeAllViews();
        for (final NXToyTerm term : terms) {
            final NXPTermsItem item = new NXPTermsItem(getContext(), term);
            item.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are read at tap time, so they may be set before or after the rows
                    // are built.
                    if (stateChangeListener != null) {
                        stateChangeListener.onCheckBoxClick(term, item);
                    }
                }
            });
            item.viewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentsButtonClickListener != null) {
                        contentsButtonClickListener.onShowTerms(term.title, term.termID);
                    }
                }
            });
            termsList.addView(item);
        }
    }

    /**
     * Casts every child to NXPTermsItem, which holds because setTermsList adds only those rows.
     */
    public void setAllCheckBoxBackgroundResource(int resId) {
        for (int i = 0; i < termsList.getChildCount(); i++) {
            ((NXPTermsItem) termsList.getChildAt(i)).setCheckBoxBackgroundResource(resId);
        }
    }
}
