/*
 * Binds the map track screen, where an osmdroid MapView and a toolbar sit beside three included
 * sub-layouts, each wrapped in its own binding object. bind finds each include's root view by id
 * and immediately hands it to that sub-binding's bind, so each nested binding is resolved before
 * the next sibling lookup. The result exposes the map and the nested bindings to activity code
 * through final fields.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

import org.osmdroid.views.MapView;

public final class ActivityMapTrackBinding implements ViewBinding {

    /**
     * Sub-binding for the included context button layout; its own views are reached through this
     * object rather than through this class.
     */
    public final BtContextForMapBinding inContext;

    public final ViewDayPillSelectorBinding inDaySelector;

    public final FabForMapWarnBinding inFabWarn;

    public final MapView osmMap;

    private final ConstraintLayout rootView;

    public final Toolbar toolbar;

    private ActivityMapTrackBinding(ConstraintLayout layout,
                                    BtContextForMapBinding btContextForMapBinding,
                                    ViewDayPillSelectorBinding viewDayPillSelectorBinding,
                                    FabForMapWarnBinding fabForMapWarnBinding,
                                    MapView mapView,
                                    Toolbar toolbarView) {
        this.rootView = layout;
        this.inContext = btContextForMapBinding;
        this.inDaySelector = viewDayPillSelectorBinding;
        this.inFabWarn = fabForMapWarnBinding;
        this.osmMap = mapView;
        this.toolbar = toolbarView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMapTrackBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityMapTrackBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_map_track, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static ActivityMapTrackBinding bind(View view) {
        int i = R.id.inContext;
        // The include tag's id is looked up here; the view found is the include's root, which is
        // what the nested bind expects.
        View contextView = ViewBindings.findChildViewById(view, R.id.inContext);
        if (contextView != null) {
            // BtContextForMapBinding.bind runs before inDaySelector is looked up, so an exception
            // from inside the nested binding surfaces before any later ids here are checked.
            BtContextForMapBinding contextBinding = BtContextForMapBinding.bind(contextView);
            i = R.id.inDaySelector;
            View daySelectorView = ViewBindings.findChildViewById(view, R.id.inDaySelector);
            if (daySelectorView != null) {
                ViewDayPillSelectorBinding daySelectorBinding = ViewDayPillSelectorBinding.bind(daySelectorView);
                i = R.id.inFabWarn;
                View fabWarnView = ViewBindings.findChildViewById(view, R.id.inFabWarn);
                if (fabWarnView != null) {
                    com.renvabex.tochki.databinding.FabForMapWarnBinding fabWarnBinding = com.renvabex.tochki.databinding.FabForMapWarnBinding.bind(fabWarnView);
                    i = R.id.osmMap;
                    MapView mapView = (MapView) ViewBindings.findChildViewById(view, R.id.osmMap);
                    if (mapView != null) {
                        i = R.id.toolbar;
                        Toolbar toolbarView = (Toolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
                        if (toolbarView != null) {
                            return new ActivityMapTrackBinding((ConstraintLayout) view, contextBinding, daySelectorBinding, fabWarnBinding, mapView, toolbarView);
                        }
                    }
                }
            }
        }
        // i names the last id attempted. If osmMap is missing, for example, the message uses
        // R.id.osmMap, and all three includes have already been bound successfully by that point.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
