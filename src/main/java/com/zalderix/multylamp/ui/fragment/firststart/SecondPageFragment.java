/*
 * Reveals seven pictures one after another each time the page becomes visible, below an underlined
 * text link that opens SplashActivity and finishes the host. onCreateView binds the pictures into
 * slides in reveal order and hides them. setUserVisibleHint then posts slideTask on the Handler at
 * fixed delays, one post per slide, and each run shows the slide at currentIndex and advances the
 * index. When the page stops being visible, pending runs are removed, the index is reset and the
 * slides are hidden again.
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

public class SecondPageFragment extends Fragment {

  /**
   * Index in slides of the next picture slideTask will reveal; it wraps to 0 after the last slide.
   */
  private int currentIndex;

  private ImageView firstSlide,secondSlide,thirdSlide,fourthSlide,
      fifthSlide,sixthSlide,seventhSlide;

  private List<ImageView> slides=new ArrayList<>();

  /**
   * Each run clears the animation left on the slide revealed by the previous run, then shows and
   * animates the current one. With seven slides, the seven posts reveal indexes 0 to 6 and leave
   * currentIndex back at 0.
   */
  Runnable slideTask=new Runnable() {
    @Override public void run() {
      if(currentIndex > 0){
        slides.get(currentIndex-1).clearAnimation();
      }
      slides.get(currentIndex).setVisibility(View.VISIBLE);
      slides.get(currentIndex).startAnimation(slideAnimation);
      currentIndex++;
      if(currentIndex >= slides.size())
        currentIndex=0;
    }
  };

  /**
   * Loaded again on every startSlideshow call and started on each slide in turn by slideTask.
   */
  private Animation slideAnimation;

  private Handler handler=new Handler();


  private void goToSplash(){
    startActivity(new Intent(getActivity(), SplashActivity.class));
    getActivity().finish();
  }

  private void startSlideshow(){
    slideAnimation=AnimationUtils.loadAnimation(getActivity(), R.anim.firststart_index_2);

    // Delays count from this call, not between runs: slide 1 appears at 100 ms, slide 2 at 600 ms,
    // and each later slide 300 ms after the one before, ending at 2100 ms.
    handler.postDelayed(slideTask, 100);
    handler.postDelayed(slideTask, 600);
    handler.postDelayed(slideTask, 900);
    handler.postDelayed(slideTask, 1200);
    handler.postDelayed(slideTask, 1500);
    handler.postDelayed(slideTask, 1800);
    handler.postDelayed(slideTask, 2100);

  }

  private void hideSlides(){
    for(int i=0;i < slides.size();i++)
      slides.get(i).setVisibility(View.INVISIBLE);
  }

  private void initView(View v){
    firstSlide=(ImageView)v.findViewById(R.id.imageView1);
    fifthSlide=(ImageView)v.findViewById(R.id.imageView5);
    secondSlide=(ImageView)v.findViewById(R.id.imageView2);
    thirdSlide=(ImageView)v.findViewById(R.id.imageView3);
    fourthSlide=(ImageView)v.findViewById(R.id.imageView4);
    seventhSlide=(ImageView)v.findViewById(R.id.imageView7);
    sixthSlide=(ImageView)v.findViewById(R.id.imageView6);

    // The order added here is the order of reveal, and index 0 is shown first. A rebuilt view's
    // slides replace those of the old one.
    slides.clear();
    slides.add(firstSlide);
    slides.add(secondSlide);
    slides.add(thirdSlide);
    slides.add(fourthSlide);
    slides.add(fifthSlide);
    slides.add(sixthSlide);
    slides.add(seventhSlide);

    hideSlides();

  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable  Bundle savedInstanceState) {
    View v=inflater.inflate(R.layout.fragment_second_page, container, false);

    TextView textView=(TextView)v.findViewById(R.id.textView);

    // setFlags replaces every paint flag with underline only, so anti-aliasing must be set again
    // next.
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
