/*
 * Supplies one map button that opens MapInfoFragment through the fragment captured in
 * onLoadPreLayout. The button is built on the first mapButton call and cached. onUnloadLayout
 * clears both the fragment and the cached button, so the next layout gets a fresh button. A click
 * needs onLoadPreLayout to have run first, because _fragment starts as null.
 */
package com.brivero.firemapper.component.option_button;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.mapinfo.MapInfoFragment;
import com.google.android.gms.maps.GoogleMap;

public class PF_OptionButtonComponent extends PF_Component
    implements PF_MapButtonAddon, PF_LayoutAddon {
  private PF_MapButton _optionButton = null;
  private FragmentBase _fragment = null;

  public PF_MapButton mapButton() {
    // Built once and reused until onUnloadLayout clears it.
    if (_optionButton == null) {
      _optionButton = new PF_MapButton() {
        public void onClick(Activity activity) {
          // show the map properties fragment
          _fragment.showFragment(new MapInfoFragment());
        }

        @Override
        public int getButtonDrawable(Context context) {
          return R.drawable.options_selector;
        }

        public int getOrder() {
          return 100;
        }

        @Override
        public String getText(Context context) {
          return "Show Map Properties";
        }

        @Override
        public boolean isEnabled(Context context) {
          return true;
        }
      };
    }
    return _optionButton;
  }

  @Override
  public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout layout) {
    // Kept so the button's onClick can reach the fragment that shows MapInfoFragment.
    _fragment = fragment;
  }

  @Override
  public void onLoadLayout(Activity activity,
                           FragmentBase fragment,
                           RelativeLayout layout,
                           GoogleMap map) {
  }

  public void onUnloadLayout(Activity activity) {
    // context no longer valid
    _fragment = null;
    // Dropping the cached button makes the next mapButton call build a new one.
    _optionButton = null;
  }
}
