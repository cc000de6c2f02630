/*
 * Binds the more-info screen: a toolbar, an app-info text, and a log area in which a TextView sits
 * inside a ScrollView with up and down buttons, all inside a ConstraintLayout. Callers inflate or
 * bind, then use the fields. bind is the single point where every required child is checked, so
 * the constructor only ever receives non-null views. getRoot returns a LinearLayout, the type the
 * root is cast to in bind.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityMoreInfoBinding implements ViewBinding {
    public final Toolbar abMore;

    public final ImageButton btDown;

    public final ImageButton btUp;

    public final ConstraintLayout clLog;

    /**
     * The LinearLayout root, kept private so callers go through getRoot.
     */
    private final LinearLayout rootView;

    public final ScrollView svLog;

    public final TextView tvLog;

    public final TextView tvMoreAppInfo;

    /**
     * Parameter order matches the order of the bind lookups: toolbar, btDown, btUp, clLog, svLog,
     * tvLog, tvMoreAppInfo. Swapping the two ImageButton or the two TextView arguments would
     * compile but bind each field to the wrong view.
     */
    private ActivityMoreInfoBinding(LinearLayout linearLayout, Toolbar toolbar, ImageButton imageButton, ImageButton imageButton2, ConstraintLayout constraintLayout, ScrollView scrollView, TextView textView, TextView textView2) {
        this.rootView = linearLayout;
        this.abMore = toolbar;
        this.btDown = imageButton;
        this.btUp = imageButton2;
        this.clLog = constraintLayout;
        this.svLog = scrollView;
        this.tvLog = textView;
        this.tvMoreAppInfo = textView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMoreInfoBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The inflater gets the parent only for layout parameters. Attaching happens afterwards by
     * addView when z is true, which then needs a non-null viewGroup.
     */
    public static ActivityMoreInfoBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_more_info, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Seven lookups run in order from abMore to tvMoreAppInfo, and each success advances i to the
     * next id. A failure therefore leaves i on the absent child, for example R.id.svLog when the
     * scroll view is missing.
     */
    public static ActivityMoreInfoBinding bind(View view) {
        int i = R.id.abMore;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.abMore);
        if (toolbar != null) {
            i = R.id.btDown;
            ImageButton imageButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.btDown);
            if (imageButton != null) {
                i = R.id.btUp;
                ImageButton imageButton2 = (ImageButton) ViewBindings.findChildViewById(view, R.id.btUp);
                if (imageButton2 != null) {
                    i = R.id.clLog;
                    ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.clLog);
                    if (constraintLayout != null) {
                        i = R.id.svLog;
                        ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.svLog);
                        if (scrollView != null) {
                            i = R.id.tvLog;
                            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tvLog);
                            if (textView != null) {
                                i = R.id.tvMoreAppInfo;
                                TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.tvMoreAppInfo);
                                if (textView2 != null) {
                                    return new ActivityMoreInfoBinding((LinearLayout) view, toolbar, imageButton, imageButton2, constraintLayout, scrollView, textView, textView2);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
