// Stand-in for FlycoDialog's animation base (BaseAnimatorSet): fills an AnimatorSet for a view and plays it for its duration.
package com.flyco.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

public abstract class a_2 {

    protected long duration = 300;

    protected abstract void setAnimation(AnimatorSet set, View view);

    public void playOn(View view, final Runnable onEnd) {
        AnimatorSet set = new AnimatorSet();
        setAnimation(set, view);
        set.setDuration(duration);
        if (onEnd != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEnd.run();
                }
            });
        }
        set.start();
    }
}
