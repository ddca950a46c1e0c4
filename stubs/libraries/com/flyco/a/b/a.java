// Stand-in for FlycoDialog's dismiss animation: the dialog panel shrinks to 80 % and fades out.
package com.flyco.a.b;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.a.a_2;

public class a extends a_2 {

    public a() {
        duration = 200;
    }

    @Override
    protected void setAnimation(AnimatorSet set, View view) {
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f),
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
    }
}
