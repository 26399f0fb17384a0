/*
 * Click listener that holds a HomeActivity, two strings, a Button and a TextView. On each click it
 * passes them, together with the clicked view, to HomeActivity's
 * _lambda$createPostCard$93$com_lanvarex_bondi_HomeActivity method.
 */
package com.lanvarex.bondi;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class HomeActivity$$ExternalSyntheticLambda38 implements View.OnClickListener {
    public final HomeActivity f$0;
    public final String f$1;
    public final String f$2;
    public final Button f$3;
    public final TextView f$4;

    /**
     * Stores the arguments as given; the fields are final, so every click forwards the same
     * values.
     */
    public HomeActivity$$ExternalSyntheticLambda38(HomeActivity homeActivity, String firstValue, String secondValue, Button button, TextView textView) {
        this.f$0 = homeActivity;
        this.f$1 = firstValue;
        this.f$2 = secondValue;
        this.f$3 = button;
        this.f$4 = textView;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$createPostCard$93$com_lanvarex_bondi_HomeActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
