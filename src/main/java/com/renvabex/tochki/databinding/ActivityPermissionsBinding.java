/*
 * Binds the permissions screen: a toolbar, a scrolling content list with an explanatory text, a
 * done panel with an image and an all-ok text, and a footer with a close button and a divider
 * line. Both inflate paths finish in bind, which checks ten children in a fixed order before
 * constructing, so every public field of a returned binding is non-null. The root is cast to
 * RelativeLayout and exposed through getRoot for use as the activity's content view.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class ActivityPermissionsBinding implements ViewBinding {

    public final Toolbar actionbar;

    public final AppCompatButton btClose;

    public final ConstraintLayout clDone;

    public final ConstraintLayout clFooter;

    public final ImageView ivDone;

    public final LinearLayout llContent;

    private final RelativeLayout rootView;

    public final ScrollView svRoot;

    public final TextView tvAllOk;

    public final TextView tvPermissionsComment;

    /**
     * Kept as a plain View, so bind applies no cast to it and accepts any view type with the id
     * vLineFooter.
     */
    public final View vLineFooter;

    /**
     * Eleven views arrive in the same order bind finds them. The two ConstraintLayout and two
     * TextView parameters share types, so their relative order is what ties each one to the right
     * field.
     */
    private ActivityPermissionsBinding(RelativeLayout relativeLayout, Toolbar toolbar, AppCompatButton appCompatButton,
            ConstraintLayout constraintLayout, ConstraintLayout constraintLayout2, ImageView imageView,
            LinearLayout linearLayout, ScrollView scrollView, TextView textView, TextView textView2, View view) {
        this.rootView = relativeLayout;
        this.actionbar = toolbar;
        this.btClose = appCompatButton;
        this.clDone = constraintLayout;
        this.clFooter = constraintLayout2;
        this.ivDone = imageView;
        this.llContent = linearLayout;
        this.svRoot = scrollView;
        this.tvAllOk = textView;
        this.tvPermissionsComment = textView2;
        this.vLineFooter = view;
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent, so the root gets no parent layout parameters and is not attached
     * anywhere.
     */
    public static ActivityPermissionsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Attaching is split off from inflation: the inflater always gets attachToRoot false, and
     * addView runs only when z is true, which requires viewGroup to be non-null.
     */
    public static ActivityPermissionsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup,
            boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_permissions, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Ids mix snake case and camel case, so each R.id constant must match the layout exactly. i is
     * set before every lookup, leaving it on the first child that is not found. For example, if
     * bt_close exists but cl_done does not, i is R.id.cl_done and the seven later lookups are
     * skipped.
     */
    public static ActivityPermissionsBinding bind(View view) {
        int i = R.id.actionbar;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.actionbar);
        if (toolbar != null) {
            i = R.id.bt_close;
            AppCompatButton appCompatButton = (AppCompatButton) ViewBindings.findChildViewById(view, R.id.bt_close);
            if (appCompatButton != null) {
                i = R.id.cl_done;
                ConstraintLayout constraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.cl_done);
                if (constraintLayout != null) {
                    i = R.id.clFooter;
                    ConstraintLayout constraintLayout2 = (ConstraintLayout) ViewBindings.findChildViewById(view, R.id.clFooter);
                    if (constraintLayout2 != null) {
                        i = R.id.iv_done;
                        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.iv_done);
                        if (imageView != null) {
                            i = R.id.llContent;
                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.llContent);
                            if (linearLayout != null) {
                                i = R.id.svRoot;
                                ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.svRoot);
                                if (scrollView != null) {
                                    i = R.id.tv_all_ok;
                                    TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.tv_all_ok);
                                    if (textView != null) {
                                        i = R.id.tv_permissions_comment;
                                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.tv_permissions_comment);
                                        if (textView2 != null) {
                                            i = R.id.vLineFooter;
                                            View lineFooter = ViewBindings.findChildViewById(view, R.id.vLineFooter);
                                            if (lineFooter != null) {
                                                // The cast requires the layout's top element to be a
                                                // RelativeLayout; another root type throws
                                                // ClassCastException rather than the missing-view
                                                // exception.
                                                return new ActivityPermissionsBinding((RelativeLayout) view, toolbar, appCompatButton, constraintLayout, constraintLayout2, imageView, linearLayout, scrollView, textView, textView2, lineFooter);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example message: "Missing required view with ID: com.renvabex.tochki:id/bt_close".
        String str = "Missing required view with ID: ";
        throw new NullPointerException(str.concat(view.getResources().getResourceName(i)));
    }
}
