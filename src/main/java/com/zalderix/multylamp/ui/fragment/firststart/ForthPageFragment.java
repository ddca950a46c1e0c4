/*
 * Inflates a page layout whose start button opens SplashActivity and then finishes the hosting
 * activity, so the page is not left behind on the back stack.
 */
package com.zalderix.multylamp.ui.fragment.firststart;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.SplashActivity;

public class ForthPageFragment extends Fragment {

  /**
   * The new activity is requested first and the host is finished second, so closing the host
   * cannot drop the navigation.
   */
  private void goToSplash(){
    startActivity(new Intent(getActivity(), SplashActivity.class));
    getActivity().finish();
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    View v=inflater.inflate(R.layout.fragment_forth_page, container, false);

    Button button=(Button)v.findViewById(R.id.btnStart);

    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        goToSplash();
      }
    });

    return v;
  }
}
