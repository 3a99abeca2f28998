/*
 * Builds a terms row in code as a horizontal LinearLayout whose children are, by index, 0 the
 * check box, 1 the title TextView and 2 the view button. Other code finds the title and check box
 * by that order. The check box is a plain View whose background image shows whether the term is
 * agreed.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

/**
 * One term's row: its check box (first), its title, and a view button (last) when it has a text.
 */
public class NXPTermsItem extends LinearLayout {
    final View checkBox;
    final Button viewButton;

    public NXPTermsItem(Context context, NXToyTerm term) {
        super(context);
        setOrientation(HORIZONTAL);
        // This is 32 dp in pixels, so the check box is square; for example, it is 64 px at density
        // 2.
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);

        checkBox = new View(context);
        checkBox.setBackgroundResource(term.isAgree == 1 ? R.drawable.terms_agreement : R.drawable.terms_disagreement);
        addView(checkBox, new LayoutParams(size, size));

        TextView title = new TextView(context);
        title.setText(term.title);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        viewButton = new Button(context);
        viewButton.setText(R.string.npterms_view);
        viewButton.setVisibility(TextUtils.isEmpty(term.contents) ? GONE : VISIBLE);
        addView(viewButton);
    }

    public void setCheckBoxBackgroundResource(int resId) {
        checkBox.setBackgroundResource(resId);
    }
}
