/*
 * Maps a theme number to the colors and drawables used to skin the UI. Each public method stores
 * the given context and takes the theme from PreferenceStore.getThemeChange. A skinId other than
 * -1 overrides that stored theme. Themes 0 to 9 select fixed color or drawable resources, and
 * theme 10 uses the custom color from PreferenceStore.getSkinColor. A value with no case keeps the
 * theme 1 resource set before the switch. getRandomColor instead picks from a resource color list
 * that is cached in a static field across calls.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.Random;

public class ThemeManager
{
  /**
   * Holds whichever context the most recent public call passed in, since every method overwrites
   * it before use.
   */
  private Context context;
  /**
   * Created eagerly when the class loads, so getInstance returns this object without constructing
   * one on first use.
   */
  private volatile static ThemeManager instance = new ThemeManager();
  /**
   * Static and loaded once from the first context given to getRandomColor, then reused for every
   * later call on any context.
   */
  private static TypedArray colorArray;

  public static ThemeManager getInstance()
  {
    if( instance == null )
    {
      // When the singleton is rebuilt, the cached array is released and cleared, so the next
      // getRandomColor loads it again.
      if( colorArray != null )
      {
        colorArray.recycle();
        colorArray = null;
      }
      instance = new ThemeManager();
    }
    return instance;
  }

  private ThemeManager()
  {
  }

  /**
   * Picks a uniform random index from 0 to length minus 1, so a five-entry list yields one of its
   * five colors; an entry that is not a color reads as 0, and an empty list makes nextInt(0) throw
   * IllegalArgumentException.
   */
  public int getRandomColor(Context context)
  {
    this.context = context;
    
    if( null == colorArray )
    {
      colorArray = this.context.getResources().obtainTypedArray( R.array.colors_name );
    }
    int color = colorArray.getColor( new Random().nextInt( colorArray.length() ), 0 );
    return color;
  }
  
  /**
   * With skinId -1 and a stored theme of 3, the drawable is built from theme4_actionbar_color;
   * passing skinId 3 gives the same result whatever is stored.
   */
  public GradientDrawable getActionBarDrawable(Context context, int skinId)
  {
    this.context = context;
    int skinChangeType = PreferenceStore.getThemeChange(context);
    if(skinId != -1)
    	skinChangeType = skinId;
    // The default is built before the switch so that a theme with no case, such as 11 or -2, still
    // returns the theme 1 action-bar color.
    GradientDrawable drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme1_actionbar_color));
    switch (skinChangeType)
    {
      case 0:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme1_actionbar_color));
        break;
      case 1:
    	drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme2_actionbar_color));
    	break;
      case 2:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme3_actionbar_color));
    	break;
      case 3:
    	drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme4_actionbar_color));
    	break;
      case 4:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme5_actionbar_color));
    	break;
      case 5:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme6_actionbar_color));
    	break;
      case 6:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme7_actionbar_color));
    	break;
      case 7:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme8_actionbar_color));
    	break;
      case 8:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme9_actionbar_color));
    	break;
      case 9:
        drawable = VBlockerUtils.buildRoundedDrawable(this.context, context.getResources().getColor(R.color.theme10_actionbar_color));
    	break;
      case 10:
    	// Theme 10 has no resource color and uses the color saved in PreferenceStore, read through
    	// the stored context.
    	drawable = VBlockerUtils.buildRoundedDrawable(this.context, PreferenceStore.getSkinColor(this.context));
      break;
    }
    return drawable;
  }
  
  /**
   * Follows the same theme selection as getActionBarDrawable but builds a state-list drawable from
   * each theme's selected-button drawable resource.
   */
  public StateListDrawable getSelectedButtonDrawable(Context context, int skinId)
  {
    this.context = context;
    int skinChangeType = PreferenceStore.getThemeChange(context);
    if(skinId != -1)
      skinChangeType = skinId;
    // An unmatched theme falls back to the theme 1 selected-button drawable built here.
    StateListDrawable drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme1_btn_selected));
    switch (skinChangeType)
    {
      case 0:
        drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme1_btn_selected));
        break;
      case 1:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme2_btn_selected));
    	break;
      case 2:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme3_btn_selected));
    	break;
      case 3:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme4_btn_selected));
    	break;
      case 4:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme5_btn_selected));
    	break;
      case 5:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme6_btn_selected));
    	break;
      case 6:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme7_btn_selected));
    	break;
      case 7:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme8_btn_selected));
    	break;
      case 8:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme9_btn_selected));
    	break;
      case 9:
    	drawable = VBlockerUtils.buildSelectedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme10_btn_selected));
    	break;
      case 10:
    	  // The custom color is wrapped in a ColorDrawable so it can take the place of the
    	  // resource drawable in the same builder.
    	  drawable = VBlockerUtils.buildSelectedButtonDrawable(context, new ColorDrawable(PreferenceStore.getSkinColor(this.context)));
    	break;
    }
    return drawable;
  }
  
  /**
   * Uses the same theme resources as getSelectedButtonDrawable but passes them to
   * buildThemedButtonDrawable, so the two methods differ only in how VBlockerUtils assembles the
   * state list.
   */
  public StateListDrawable getButtonDrawable(Context context, int skinId)
  {
    this.context = context;
    int skinChangeType = PreferenceStore.getThemeChange(context);
    if(skinId != -1)
      skinChangeType = skinId;
    StateListDrawable drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme1_btn_selected));
    switch (skinChangeType)
    {
      case 0:
        drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme1_btn_selected));
        break;
      case 1:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme2_btn_selected));
    	break;
      case 2:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme3_btn_selected));
    	break;
      case 3:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme4_btn_selected));
    	break;
      case 4:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme5_btn_selected));
    	break;
      case 5:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme6_btn_selected));
    	break;
      case 6:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme7_btn_selected));
    	break;
      case 7:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme8_btn_selected));
    	break;
      case 8:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme9_btn_selected));
    	break;
      case 9:
    	drawable = VBlockerUtils.buildThemedButtonDrawable(context, context.getResources().getDrawable(R.drawable.theme10_btn_selected));
    	break;
      case 10:
    	  // As in the other drawable methods, theme 10 builds its drawable from a ColorDrawable of
    	  // the saved custom skin color.
    	  drawable = VBlockerUtils.buildThemedButtonDrawable(context, new ColorDrawable(PreferenceStore.getSkinColor(this.context)));
      break;
    }
    return drawable;
  }

  /**
   * Returns the raw color int behind getActionBarDrawable, with the same mapping: skinId -1 with
   * stored theme 9 gives theme10_actionbar_color, and theme 10 gives the saved skin color.
   */
  public int getActionBarColor(Context context, int skinId)
  {
    int skinChangeType = PreferenceStore.getThemeChange(context);
    this.context = context;
    if(skinId != -1)
      skinChangeType = skinId;
    // An unmatched theme keeps this theme 1 color.
    int color = context.getResources().getColor(R.color.theme1_actionbar_color);
    switch (skinChangeType)
    {
      case 0:
        color = context.getResources().getColor(R.color.theme1_actionbar_color);
        break;
      case 1:
    	color = context.getResources().getColor(R.color.theme2_actionbar_color);
    	break;
      case 2:
    	  color = context.getResources().getColor(R.color.theme3_actionbar_color);
    	break;
      case 3:
    	  color = context.getResources().getColor(R.color.theme4_actionbar_color);
    	break;
      case 4:
    	  color = context.getResources().getColor(R.color.theme5_actionbar_color);
    	break;
      case 5:
    	  color = context.getResources().getColor(R.color.theme6_actionbar_color);
    	break;
      case 6:
    	  color = context.getResources().getColor(R.color.theme7_actionbar_color);
    	break;
      case 7:
    	  color = context.getResources().getColor(R.color.theme8_actionbar_color);
    	break;
      case 8:
    	  color = context.getResources().getColor(R.color.theme9_actionbar_color);
    	break;
      case 9:
    	  color = context.getResources().getColor(R.color.theme10_actionbar_color);
    	break;
      case 10:
      color = PreferenceStore.getSkinColor(this.context);
    	break;
    }
    return color;
  }
  
  /**
   * Every branch, including default, returns theme_screen_bg_color, so the result is the same for
   * every theme and skinId.
   */
  public int getScreenBackgroundColor(Context context, int skinId)
  {
    this.context = context;
    int skinChangeType = PreferenceStore.getThemeChange(context);
    if(skinId != -1)
      skinChangeType = skinId;
    int color = context.getResources().getColor(R.color.theme_screen_bg_color);
    switch (skinChangeType)
    {
      case 0:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
        break;
      case 1:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 2:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 3:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 4:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 5:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 6:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
    	break;
      case 7:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
      	break;
      case 8:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
      	break;
      case 9:
    	  color = context.getResources().getColor(R.color.theme_screen_bg_color);
      	break;
	  default:
		 color = context.getResources().getColor(R.color.theme_screen_bg_color);
    }
    return color;
  }
  
  /**
   * Returns one style for every theme, whatever skinId is passed.
   */
  public int getButtonTextStyle(Context context, int skinId)
  {
    this.context = context;
    return R.style.ButtonTextStyle;
  }
  
  /**
   * Reads the stored theme, but the returned value is always theme_tab_normal_color and does not
   * depend on it.
   */
  public int getTabNormalColor(Context context)
  {
	  this.context = context;
	  int skinChangeType = PreferenceStore.getThemeChange(context);
	  int color = context.getResources().getColor(R.color.theme_tab_normal_color);
      return color;
	  
  }
}
