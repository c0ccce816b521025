/*
 * Button that vibrates for 20 ms when pressed while enabled and is drawn at half opacity while
 * disabled.
 */
package com.brivero.pocketfire.view;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class PF_Button extends AppCompatButton {


   public PF_Button(Context context) {
      this(context, null);
   }

   public PF_Button(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public PF_Button(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }


   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // The isEnabled check keeps disabled buttons from vibrating. Only ACTION_DOWN triggers it,
      // not moves or the release.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
         Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

         if (v != null) {
            v.vibrate(20);
         }
      }

      return super.onTouchEvent(event);
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // The alpha follows every setEnabled call: 1.0 when enabled, 0.5 when disabled.
      setAlpha(enabled ? 1.0f : 0.5f);
   }
}
