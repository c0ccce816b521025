/*
 * Title-bar back button. It shows a title, a tinted back icon and a background taken from the
 * current organisation's configuration, and it vibrates briefly when pressed. It listens on the
 * app's event bus only while attached to a window, and on an organisation change event it
 * reapplies the configuration. setTitle also applies the configuration, so the colours are current
 * whenever a title is set.
 */
package com.brivero.pocketfire.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.organisation.OrganisationChangeEvent;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.squareup.otto.Subscribe;

public class PF_BackBar extends AppCompatButton {

   /**
    * Built once and shared by every instance.
    */
   private final static Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

   public PF_BackBar(Context context) {
      this(context, null);
   }

   public PF_BackBar(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public PF_BackBar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // 8 dp in pixels, for example 24 px at density 3. The left side gets no padding, so the icon
      // starts at the edge.
      int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

      setPadding(0, padding, padding, padding);
      setTypeface(typeface);
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      setGravity(Gravity.CENTER);
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // This registration is paired with unregister on detach, so a view that has left the window
      // stops getting events and is no longer held by the bus.
      PF_Bus.register(this);
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      PF_Bus.unregister(this);
   }


   /**
    * Sets the text and then restyles the button from the current organisation's configuration.
    */
   public void setTitle(String title) {
      setText(title);
      loadOrganisationUI();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Only the initial press vibrates, for 15 ms. The event still goes to the normal button
      // handling, so clicks keep working.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

         if (v != null) {
            v.vibrate(15);
         }
      }

      return super.onTouchEvent(event);
   }


   @Subscribe
   public void OnOrganisationChange(OrganisationChangeEvent ev) {
      loadOrganisationUI();
   }

   /**
    * Returns early without a context. The configuration is read again on every call, so the latest
    * organisation's colours win. The back_selector icon is multiplied by the title text colour and
    * given 44 × 44 dp bounds, which setCompoundDrawables requires. If the icon fails to load, null
    * is passed and any left icon is cleared.
    */
   private void loadOrganisationUI() {
      Context context = getContext();

      if (context == null) {
         return;
      }

      PF_ConfigFile configFile = PF_OrganisationService.getInstance(context).getConfigFile();

      setTextColor(configFile.titleBarTextColor);


      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.back_selector);
      if (drawable != null){
         drawable.setColorFilter(configFile.titleBarTextColor, PorterDuff.Mode.MULTIPLY);
         drawable.setBounds(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,44,dm),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,44,dm));

      }
      setCompoundDrawables(drawable,null,null,null);


      setBackground(configFile.getTitleBarDrawable(getContext()));

   }
}
