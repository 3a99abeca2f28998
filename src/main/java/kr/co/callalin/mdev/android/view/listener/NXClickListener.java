package kr.co.callalin.mdev.android.view.listener;

import android.view.View;

/**
 * A click listener whose subclasses get the click in onSwallowClick.
 */
public abstract class NXClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onSwallowClick(v);
    }

    protected abstract void onSwallowClick(View v);
}
