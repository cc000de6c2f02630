/*
 * Wraps the help screen layout so callers can reach its toolbar, chapter list and scroll view as
 * typed fields instead of repeated findViewById calls. Both inflate overloads end in bind, which
 * checks that every required child exists before the constructor runs, so a returned binding never
 * holds a null field. Callers either inflate a fresh tree or pass an already inflated root to
 * bind, then use getRoot as the content view.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityHelpBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final Toolbar abHelp;

    public final LinearLayout llChapters;

    public final ScrollView svRoot;

    private ActivityHelpBinding(RelativeLayout relativeLayout, Toolbar toolbar, LinearLayout linearLayout,
            ScrollView scrollView) {
        this.rootView = relativeLayout;
        this.abHelp = toolbar;
        this.llChapters = linearLayout;
        this.svRoot = scrollView;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    public static com.renvabex.tochki.databinding.ActivityHelpBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The parent is passed with attachToRoot false so that its layout parameters apply to the new
     * root. Attaching is then done by addView only when z is true, so z true with a null parent
     * fails at addView.
     */
    public static com.renvabex.tochki.databinding.ActivityHelpBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_help, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Looks up abHelp, llChapters and svRoot in that order, updating i before each lookup so the
     * thrown message names the first missing id. The root itself must be a RelativeLayout or the
     * cast throws ClassCastException.
     */
    public static com.renvabex.tochki.databinding.ActivityHelpBinding bind(View view) {
        int i = R.id.abHelp;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.abHelp);
        if (toolbar != null) {
            i = R.id.llChapters;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.llChapters);
            if (linearLayout != null) {
                i = R.id.svRoot;
                ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.svRoot);
                if (scrollView != null) {
                    return new com.renvabex.tochki.databinding.ActivityHelpBinding((RelativeLayout) view, toolbar, linearLayout, scrollView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
