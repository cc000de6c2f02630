/*
 * Resolves this app's data-binding layouts to their generated binding classes and translates
 * between tags, layout ids and binding property names. getDataBinder turns a layout resource id
 * into a small internal code through a sparse table. It then checks that the root view's tag
 * equals the expected "layout/<name>_0" string before constructing the matching binding
 * implementation. getLayoutId goes the other way, from tag string to layout resource id, and
 * convertBrIdToString turns BR ids into names. All lookup tables are filled once in static
 * initializers and only read afterwards.
 */
package com.renvabex.tochki;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only mean a
   * layout this mapper does not know.
   */
  private static final int LAYOUT_BTCONTEXTFORMAP = 1;

  private static final int LAYOUT_DRAGHANDLEFORMAP = 2;

  private static final int LAYOUT_FABFORMAP = 3;

  private static final int LAYOUT_FABFORMAPWARN = 4;

  private static final int LAYOUT_PROPERTYVALUETILE = 5;

  private static final int LAYOUT_TASKVIEWITEM = 6;

  private static final int LAYOUT_VENDORCARDCLASSIFICATIONTILE = 7;

  private static final int LAYOUT_VENDORCARDINFOTILE = 8;

  /**
   * Keyed by R.layout ids, valued by the codes above. The capacity of 8 matches the eight put
   * calls below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.bt_context_for_map, LAYOUT_BTCONTEXTFORMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.drag_handle_for_map, LAYOUT_DRAGHANDLEFORMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.fab_for_map, LAYOUT_FABFORMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.fab_for_map_warn, LAYOUT_FABFORMAPWARN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.property_value_tile, LAYOUT_PROPERTYVALUETILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.task_view_item, LAYOUT_TASKVIEWITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.vendor_card_classification_tile, LAYOUT_VENDORCARDCLASSIFICATIONTILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.renvabex.tochki.R.layout.vendor_card_info_tile, LAYOUT_VENDORCARDINFOTILE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id yields 0, which skips the whole block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout whose root view has no tag fails with a RuntimeException instead of
      // returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_BTCONTEXTFORMAP: {
          // Calling equals on the literal means a tag of any type is compared without a cast. Any
          // tag other than the exact string, for example one ending "_1", falls through to the
          // IllegalArgumentException below, which quotes the received tag.
          if ("layout/bt_context_for_map_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.BtContextForMapBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bt_context_for_map is invalid. Received: " + tag);
        }
        case  LAYOUT_DRAGHANDLEFORMAP: {
          if ("layout/drag_handle_for_map_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.DragHandleForMapBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drag_handle_for_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FABFORMAP: {
          if ("layout/fab_for_map_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.FabForMapBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fab_for_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FABFORMAPWARN: {
          if ("layout/fab_for_map_warn_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.FabForMapWarnBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fab_for_map_warn is invalid. Received: " + tag);
        }
        case  LAYOUT_PROPERTYVALUETILE: {
          if ("layout/property_value_tile_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.PropertyValueTileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for property_value_tile is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKVIEWITEM: {
          if ("layout/task_view_item_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.TaskViewItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for task_view_item is invalid. Received: " + tag);
        }
        case  LAYOUT_VENDORCARDCLASSIFICATIONTILE: {
          if ("layout/vendor_card_classification_tile_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.VendorCardClassificationTileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for vendor_card_classification_tile is invalid. Received: " + tag);
        }
        case  LAYOUT_VENDORCARDINFOTILE: {
          if ("layout/vendor_card_info_tile_0".equals(tag)) {
            return new com.renvabex.tochki.databinding.VendorCardInfoTileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for vendor_card_info_tile is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Multi-root overload: a null or empty array returns null at once. For a known layout it only
   * insists that views[0] carries a tag, throwing if not. Every path that returns gives null, so
   * no binding is ever built here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Maps a tag such as "layout/fab_for_map_0" to R.layout.fab_for_map. Both a null tag and an
   * unlisted tag give 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check guards the unboxing of the Integer, which would otherwise throw for a tag
    // missing from the map.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an absent key, so 1 gives "vendor", 0 gives "_all" and any
    // other id gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Exactly one dependency is added, matching the list's initial capacity of 1.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a nested holder, this table is initialized only when convertBrIdToString first touches it,
   * following Java's class-initialization rules.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "vendor");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The keys are the same tag strings getDataBinder checks. The values are the same ids used as
     * keys in INTERNAL_LAYOUT_ID_LOOKUP, so a result from getLayoutId is accepted by
     * getDataBinder.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/bt_context_for_map_0", com.renvabex.tochki.R.layout.bt_context_for_map);
      sKeys.put("layout/drag_handle_for_map_0", com.renvabex.tochki.R.layout.drag_handle_for_map);
      sKeys.put("layout/fab_for_map_0", com.renvabex.tochki.R.layout.fab_for_map);
      sKeys.put("layout/fab_for_map_warn_0", com.renvabex.tochki.R.layout.fab_for_map_warn);
      sKeys.put("layout/property_value_tile_0", com.renvabex.tochki.R.layout.property_value_tile);
      sKeys.put("layout/task_view_item_0", com.renvabex.tochki.R.layout.task_view_item);
      sKeys.put("layout/vendor_card_classification_tile_0", com.renvabex.tochki.R.layout.vendor_card_classification_tile);
      sKeys.put("layout/vendor_card_info_tile_0", com.renvabex.tochki.R.layout.vendor_card_info_tile);
    }
  }
}
