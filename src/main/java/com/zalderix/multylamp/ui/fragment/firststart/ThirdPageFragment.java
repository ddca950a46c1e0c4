/*
 * Reveals three pictures in turn whenever the page becomes visible, below an underlined text link
 * that opens SplashActivity and finishes the host. initView orders the pictures into slides and
 * hides them. setUserVisibleHint posts slideTask three times on the Handler, and each run shows
 * and animates the slide at currentIndex before advancing it. Losing visibility removes pending
 * runs, resets the index and hides the slides.
 */
package com.zalderix.multylamp.ui.fragment.firststart;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class ThirdPageFragment extends Fragment {

  /**
   * Position in slides of the next picture to reveal; it returns to 0 once all three have been
   * shown.
   */
  private int currentIndex;

  private ImageView firstSlide,secondSlide,thirdSlide;

  private List<ImageView> slides=new ArrayList<>();

  /**
   * Clears the animation on the slide shown by the previous run before revealing the current one;
   * on the first run (index 0) there is no previous slide to clear.
   */
  Runnable slideTask=new Runnable() {
    @Override public void run() {
      if(currentIndex > 0)
        slides.get(currentIndex-1).clearAnimation();
      slides.get(currentIndex).setVisibility(View.VISIBLE);
      slides.get(currentIndex).startAnimation(slideAnimation);
      currentIndex++;
      if(currentIndex >= slides.size())
        currentIndex=0;
    }
  };

  private Animation slideAnimation;

  private Handler handler=new Handler();


  private void goToSplash(){
    startActivity(new Intent(getActivity(), SplashActivity.class));
    getActivity().finish();
  }

  private void startSlideshow(){
    slideAnimation= AnimationUtils.loadAnimation(getActivity(), R.anim.firststart_index_2);
    // Three posts for three slides at 100, 600 and 900 ms after this call, so the second picture
    // follows the first by 500 ms and the third follows it by 300 ms.
    handler.postDelayed(slideTask, 100);
    handler.postDelayed(slideTask, 600);
    handler.postDelayed(slideTask, 900);

  }

  private void hideSlides(){
    for(int i=0;i < slides.size();i++)
      slides.get(i).setVisibility(View.INVISIBLE);
  }

  private void initView(View v){
    firstSlide=(ImageView)v.findViewById(R.id.imageView1);
    secondSlide=(ImageView)v.findViewById(R.id.imageView2);
    thirdSlide=(ImageView)v.findViewById(R.id.imageView3);

    // The list order sets the reveal order: imageView2 appears first, then imageView3, then
    // imageView1. A rebuilt view's slides replace those of the old one.
    slides.clear();
    slides.add(secondSlide);
    slides.add(thirdSlide);
    slides.add(firstSlide);

    hideSlides();
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    View v= inflater.inflate(R.layout.fragment_third_page, container, false);

    TextView textView=(TextView)v.findViewById(R.id.textView);

    // setFlags replaces every paint flag with underline alone, which is why anti-aliasing is
    // turned back on right after.
    textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    textView.getPaint().setAntiAlias(true);

    textView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        goToSplash();
      }
    });

    initView(v);
    return v;
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if(isVisibleToUser)
      startSlideshow();
    else {
      // Runs still pending are dropped and the next reveal starts from the first slide.
      handler.removeCallbacks(slideTask);
      currentIndex=0;
      hideSlides();
    }
  }
}
