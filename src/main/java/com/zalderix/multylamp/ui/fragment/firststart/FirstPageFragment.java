/*
 * Inflates a page layout, starts a one-shot animation on its picture and turns its text into an
 * underlined link. Tapping the link starts SplashActivity and finishes the hosting activity, so
 * Back does not return to this page.
 */
package com.zalderix.multylamp.ui.fragment.firststart;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.SplashActivity;

public class FirstPageFragment extends Fragment {


  /**
   * Starting SplashActivity before calling finish() on the host means the host closes only after
   * the next screen has been requested.
   */
  private void goToSplash(){
    startActivity(new Intent(getActivity(), SplashActivity.class));
    getActivity().finish();
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    View v=inflater.inflate(R.layout.fragment_first_page, container, false);

    TextView textView=(TextView)v.findViewById(R.id.textView);

    ImageView picture=(ImageView)v.findViewById(R.id.imageView);
   picture.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.firststart_index_1));

    // setFlags replaces all paint flags with underline alone, which is why anti-aliasing is
    // switched back on in the next line.
    textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    textView.getPaint().setAntiAlias(true);

    textView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        goToSplash();
      }
    });
    return v;
  }
}
