/*
 * Lays out a navigation drawer as one flat list: each active NavSection is followed by its NavTab
 * items, and one footer row sits past the end of that list. getView picks one of three row layouts
 * by entry kind and reuses recycled rows through holder objects kept in each view's tag. It
 * colours rows from AppConfig. Tab icons arrive asynchronously from BitmapLoader, so the callback
 * first checks that the row still shows the same tab, because the view may have been recycled
 * meanwhile.
 */
package org.jallator.android.moapp2.mainactivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.moapp.ekzmelder.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.NavSection;
import org.jallator.android.moapp2.config.NavTab;
import org.jallator.android.moapp2.util.BitmapLoader;
import org.jallator.android.moapp2.util.CachedObjectLoader;

public class DrawerAdapter extends BaseAdapter {

  /**
   * The ordinals are the view type ids that getItemViewType returns, and the number of values is
   * the count reported by getViewTypeCount.
   */
  enum RowType {
    TAB_SETTING,
    SECTION,
    DISCLAIMER
  }

  /**
   * Kept as the tag of tab rows; tab records which NavTab the row currently shows, so late icon
   * results can be matched to it.
   */
  public static class ItemViewHolder {

    final TextView titleView;

    final ImageView iconView;

    private NavTab tab;

    private ItemViewHolder(TextView titleView, ImageView iconView) {
      this.titleView = titleView;
      this.iconView = iconView;
    }

    public NavTab getTab() {
      return tab;
    }

    public void setTab(NavTab tab) {
      this.tab = tab;
    }
  }

  private static class SectionViewHolder {

    final TextView titleView;

    private SectionViewHolder(TextView titleView) {
      this.titleView = titleView;
    }
  }

  /**
   * Holds sections and tabs in drawer order and is filled only in the constructor; the footer is
   * not stored and sits at position entries.size().
   */
  private final List<Object> entries = new ArrayList<>();

  private final Context context;

  private final LayoutInflater inflater;

  private AppConfig config;

  /**
   * StateListDrawable uses the first state set that matches, so the order matters: a pressed row
   * shows the selection colour even when it is not activated, and an unactivated row shows the
   * given colour.
   */
  private StateListDrawable selectorDrawable(int color) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(
        new int[] { android.R.attr.state_pressed },
        new ColorDrawable(config.colorMenuSelectionBackground));
    drawable.addState(new int[] { -android.R.attr.state_activated }, new ColorDrawable(color));
    drawable.addState(new int[] {}, new ColorDrawable(config.colorMenuSelectionBackground));
    return drawable;
  }

  /**
   * Mirrors selectorDrawable: selection text colour when pressed or activated, and the plain menu
   * text colour otherwise.
   */
  private ColorStateList textColors() {
    int[][] states =
        new int[][] {
          new int[] { android.R.attr.state_pressed }, // pressed
          new int[] { -android.R.attr.state_activated }, // unselected
          new int[] {}, // default
        };
    int[] colors =
        new int[] { config.colorMenuSelectionText, config.colorMenuText, config.colorMenuSelectionText };
    return new ColorStateList(states, colors);
  }

  public DrawerAdapter(Context context, AppConfig config) {
    this.context = context;
    this.inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.config = config;
    for (NavSection section : config.activeNavSections) {
      entries.add(section);
      entries.addAll(section.getItems());
    }
  }

  public int positionOf(Object item) {
    return entries.indexOf(item);
  }

  @Override
  public int getCount() {
    // One extra row for the footer; for example, 2 sections with 3 tabs each give 8 entries, a
    // count of 9, and the footer at position 8.
    return entries.size() + 1;
  }

  @Override
  public Object getItem(int position) {
    // The footer position and any out-of-range position give null.
    if (position >= 0 && position < entries.size()) {
      return entries.get(position);
    } else {
      return null;
    }
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return RowType.values().length;
  }

  @Override
  public int getItemViewType(int position) {
    // The ordinal must be below getViewTypeCount, which counts the RowType values.
    return (position >= entries.size()
            ? RowType.DISCLAIMER
            : (entries.get(position) instanceof NavTab ? RowType.TAB_SETTING : RowType.SECTION))
        .ordinal();
  }

  @Override
  public boolean isEnabled(int position) {
    // Only tab rows are clickable, so section headers and the footer cannot be selected.
    return position < entries.size() && (entries.get(position) instanceof NavTab);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Object obj;
    if (position >= entries.size()) {
      // Footer views carry no tag, so a recycled view with any tag is a tab or section row and a
      // fresh footer must be inflated.
      if (convertView == null || convertView.getTag() != null) {
        convertView =
            inflater.inflate(R.layout.moapp_drawer_powered_by, parent, false);
      }
    } else {
      obj = getItem(position);
      if (obj instanceof NavTab) {
        ItemViewHolder holder;
        // A recycled view is reused only if it was built as a tab row; otherwise its holder would
        // be the wrong type.
        if (convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {
          convertView =
              inflater.inflate(R.layout.moapp_drawer_list_item, parent, false);
          holder =
              new ItemViewHolder(
                  (TextView) convertView.findViewById(android.R.id.text1),
                  (ImageView) convertView.findViewById(android.R.id.icon));
          convertView.setTag(holder);
        } else {
          holder = (ItemViewHolder) convertView.getTag();
        }
        holder.setTab((NavTab) obj);
        holder.titleView.setText(holder.getTab().name);
        holder.titleView.setTextColor(textColors());

        Typeface menuTypeface = config.menuTypeface;
        if (menuTypeface != null) {
          holder.titleView.setTypeface(menuTypeface);
        }
        int menuTextSize = config.menuTextSize;
        // A size of 0 or below leaves the text size set by the layout.
        if (menuTextSize > 0) {
          holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuTextSize);
        }

        // The background is reset on every bind so a recycled row does not keep an old stripe;
        // then tabs at even indexes within their section get colorMenuBackground. For example,
        // tabs 0 and 2 are tinted and tab 1 stays transparent.
        convertView.setBackground(selectorDrawable(Color.TRANSPARENT));
        for (NavSection section : config.activeNavSections) {
          int sectionPosition = section.getItems().indexOf(obj);
          if (sectionPosition != -1) {
            if (sectionPosition % 2 == 0) {
              convertView.setBackground(selectorDrawable(config.colorMenuBackground));
            }
            break;
          }
        }

        final View itemView = convertView;

        // The icon load starts only when both a cache file and a URL are available.
        File file = holder.getTab().getCachedImageFile(context);
        URL url = holder.getTab().getImageUrl(context);

        if (file != null && url != null) {
          // Captured so the callback can compare by identity against whatever tab the row shows
          // when the bitmap arrives.
          final NavTab tab = holder.getTab();
          new BitmapLoader(url, file)
              .load(
                  context,
                  config,
                  new Handler(
                      new CachedObjectLoader.ObjectMessageHandler<Bitmap>() {
                        @Override
                        public void onResult(Bitmap bitmap) {
                          if (itemView.getTag() instanceof ItemViewHolder) {
                            ItemViewHolder holder = (ItemViewHolder) itemView.getTag();
                            // If the row was rebound to another tab before loading finished, the
                            // bitmap is dropped rather than shown on the wrong item.
                            if (holder.getTab() == tab) {
                              holder.iconView.setImageBitmap(bitmap);
                            }
                          }
                        }
                      }));
        }
      } else {
        SectionViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof SectionViewHolder)) {
          convertView =
              inflater.inflate(R.layout.moapp_drawer_section_list_item, parent, false);
          holder =
              new SectionViewHolder(
                  (TextView) convertView.findViewById(R.id.drawer_section_list_item_text));
          convertView.setTag(holder);
        } else {
          holder = (SectionViewHolder) convertView.getTag();
        }
        NavSection section = (NavSection) obj;
        holder.titleView.setText(section.getName());
        // Section headers use a single text colour with no pressed or activated states.
        holder.titleView.setTextColor(config.colorMenuText);
      }
    }

    return convertView;
  }
}
