/*
 * Binds the photo viewing screen, a toolbar above a ViewPager2, exposing both as fields and the
 * RelativeLayout root through getRoot. inflate creates the tree and delegates to bind, which
 * returns a binding only when both children are found.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.renvabex.tochki.R;

public final class ActivityPhotoPagerViewBinding implements ViewBinding {

    public final Toolbar abPhotoView;
    private final RelativeLayout rootView;

    public final ViewPager2 viewPager;

    /**
     * The annotations mark both children non-null; bind only calls this constructor after both
     * lookups succeed.
     */
    private ActivityPhotoPagerViewBinding(RelativeLayout relativeLayout, @NonNull Toolbar toolbar, @NonNull ViewPager2 pager) {
        this.rootView = relativeLayout;
        this.abPhotoView = toolbar;
        this.viewPager = pager;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityPhotoPagerViewBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityPhotoPagerViewBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.activity_photo_pager_view, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    public static ActivityPhotoPagerViewBinding bind(@NonNull View view) {
        // Starts as the toolbar id and is changed only when the toolbar was found but the pager
        // was not.
        int i = R.id.abPhotoView;
        Toolbar abPhotoView = (Toolbar) ViewBindings.findChildViewById(view, R.id.abPhotoView);
        if (abPhotoView != null) {
            ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(view, R.id.viewPager);
            if (viewPager != null) {
                return new ActivityPhotoPagerViewBinding((RelativeLayout) view, abPhotoView, viewPager);
            }
            // Reached only when viewPager is null, so the id is switched after the failed lookup.
            // A missing toolbar skips this line and keeps R.id.abPhotoView, which gives the same
            // first-missing-id message as setting i beforehand.
            i = R.id.viewPager;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
