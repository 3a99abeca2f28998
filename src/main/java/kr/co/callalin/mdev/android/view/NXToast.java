package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class NXToast {
    /**
     * A toast of the text; LENGTH_SHORT is short, any other duration long; NO_GRAVITY keeps the
     * default place.
     */
    public static Toast makeText(Context context, CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (gravity != Gravity.NO_GRAVITY) {
            toast.setGravity(gravity, 0, 0);
        }
        return toast;
    }
}
