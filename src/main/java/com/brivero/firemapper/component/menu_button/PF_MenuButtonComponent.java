/*
 * Supplies the map screen's menu button, whose click closes the current map through PF_MapService.
 * The button is built on the first mapButton call and that same instance is returned afterwards.
 * It is always enabled, reports order 0, and uses a fixed label and drawable for any context.
 */
package com.brivero.firemapper.component.menu_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.map.PF_MapService;

public class PF_MenuButtonComponent extends PF_Component implements PF_MapButtonAddon {

  private PF_MapButton _menuButton = null;

  @Override
  public PF_MapButton mapButton() {
    if (_menuButton == null) {
      _menuButton = new PF_MapButton() {
        @Override public void onClick(Activity activity) {
          PF_MapService.getInstance(activity).closeMap(activity);
        }

        @Override public int getButtonDrawable(Context appContext) {
          return R.drawable.menu_selector;
        }

        @Override public int getOrder() {
          return 0;
        }

        @Override public String getText(Context context) {
          return "Return to Main Menu";
        }

        @Override public boolean isEnabled(Context context) {
          return true;
        }
      };
    }

    return _menuButton;
  }
}
