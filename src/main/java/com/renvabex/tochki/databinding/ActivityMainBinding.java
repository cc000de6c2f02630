/*
 * Binds the main screen layout: a toolbar, a navigation host container, and a bottom bar area
 * holding a floating action button and two image buttons, each exposed as a final field. inflate
 * creates the tree from R.layout.activity_main and passes it to bind. bind resolves all seven
 * children before constructing, so a binding either has every field set or is never returned.
 * getRoot gives the ConstraintLayout to hand to setContentView or a parent.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renvabex.tochki.R;

public final class ActivityMainBinding implements ViewBinding {
    public final BottomAppBar bottomAppBar;

    public final CoordinatorLayout bottomAppBarWithFab;

    public final ImageButton btOptionsMenu;

    public final ImageButton btWarning;

    public final FloatingActionButton fab;

    public final FragmentContainerView navHostFragment;

    /**
     * Held privately and exposed only through getRoot, which narrows the ViewBinding return type
     * to ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final Toolbar toolbar;

    private ActivityMainBinding(ConstraintLayout constraintLayout, BottomAppBar bar,
            CoordinatorLayout coordinatorLayout, ImageButton imageButton,
            ImageButton imageButton2, FloatingActionButton floatingActionButton, FragmentContainerView fragmentContainerView,
            Toolbar toolbarView) {
        this.rootView = constraintLayout;
        this.bottomAppBar = bar;
        this.bottomAppBarWithFab = coordinatorLayout;
        this.btOptionsMenu = imageButton;
        this.btWarning = imageButton2;
        this.fab = floatingActionButton;
        this.navHostFragment = fragmentContainerView;
        this.toolbar = toolbarView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Convenience for a standalone tree: there is no parent, so the root gets no parent layout
     * parameters and is left unattached.
     */
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflation never attaches by itself; when z is true the view is added with addView, so
     * viewGroup must then be non-null. Passing viewGroup with z false still lets the inflater size
     * the root from its parent's layout parameters.
     */
    public static ActivityMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_main, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Nested checks run in a fixed order, bottom_app_bar first and toolbar last. i always holds
     * the id currently being looked up, so on failure it names the first absent child even if
     * later ones are also missing. For example, if fab is absent, i equals R.id.fab and the
     * nav_host_fragment and toolbar lookups never run.
     */
    public static ActivityMainBinding bind(View view) {
        int i = R.id.bottom_app_bar;
        BottomAppBar bar = (BottomAppBar) ViewBindings.findChildViewById(view, R.id.bottom_app_bar);
        if (bar != null) {
            i = R.id.bottom_app_bar_with_fab;
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, R.id.bottom_app_bar_with_fab);
            if (coordinatorLayout != null) {
                i = R.id.btOptionsMenu;
                ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.btOptionsMenu);
                if (imageButton != null) {
                    i = R.id.btWarning;
                    ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, R.id.btWarning);
                    if (imageButton2 != null) {
                        i = R.id.fab;
                        FloatingActionButton floatingActionButton = (FloatingActionButton) ViewBindings.findChildViewById(view, R.id.fab);
                        if (floatingActionButton != null) {
                            i = R.id.nav_host_fragment;
                            FragmentContainerView fragmentContainerView = (FragmentContainerView) ViewBindings.findChildViewById(view, R.id.nav_host_fragment);
                            if (fragmentContainerView != null) {
                                i = R.id.toolbar;
                                Toolbar toolbarView = (Toolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
                                if (toolbarView != null) {
                                    // The root cast assumes the layout's top element is a
                                    // ConstraintLayout; any other root type throws
                                    // ClassCastException here.
                                    return new ActivityMainBinding((ConstraintLayout) view, bar, coordinatorLayout, imageButton,
                                            imageButton2, floatingActionButton, fragmentContainerView, toolbarView);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full name, e.g. "Missing required view with ID:
        // com.renvabex.tochki:id/fab".
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
