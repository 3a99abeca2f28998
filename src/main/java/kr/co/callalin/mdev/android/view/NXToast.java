package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.widget.Toast;

public class NXToast {
    /**
     * A toast of the text; duration 0 is short, any other long; gravity 0 keeps the default place.
     */
    public static Toast makeText(Context context, CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        return toast;
    }
}
