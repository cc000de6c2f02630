/*
 * Binds a FrameLayout-rooted screen that holds a list, a pull-to-refresh container, a progress
 * bar, a distance text and two included placeholder layouts. The inflate overloads build the tree
 * and hand it to bind. bind looks up each child by id in a fixed order and turns the two included
 * roots into their own binding objects through those classes' bind methods. It builds this object
 * only once every lookup has succeeded.
 */
package com.renvabex.tochki.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvabex.tochki.R;

public final class FragmentVendorsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Nested binding for the included no-clients layout. Its root is the view found under
     * R.id.no_clients_placeholder, so its fields reach the views inside that include.
     */
    @NonNull
    public final NoClientsPlaceholderBinding noClientsPlaceholder;

    /**
     * Nested binding for the other included placeholder, built the same way from the view under
     * R.id.not_found_clients_placeholder.
     */
    @NonNull
    public final NotFoundClientsPlaceholderBinding notFoundClientsPlaceholder;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final SwipeRefreshLayout srlPoolToRefresh;

    @NonNull
    public final TextView tvDistanceProgress;

    @NonNull
    public final RecyclerView vendorsList;

    private FragmentVendorsBinding(@NonNull FrameLayout rootView,
            @NonNull NoClientsPlaceholderBinding noClientsPlaceholder,
            @NonNull NotFoundClientsPlaceholderBinding notFoundClientsPlaceholder,
            @NonNull ProgressBar progressBar, @NonNull SwipeRefreshLayout srlPoolToRefresh,
            @NonNull TextView tvDistanceProgress, @NonNull RecyclerView vendorsList) {
        this.rootView = rootView;
        this.noClientsPlaceholder = noClientsPlaceholder;
        this.notFoundClientsPlaceholder = notFoundClientsPlaceholder;
        this.progressBar = progressBar;
        this.srlPoolToRefresh = srlPoolToRefresh;
        this.tvDistanceProgress = tvDistanceProgress;
        this.vendorsList = vendorsList;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVendorsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVendorsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root comes back unattached, so bind sees the layout's own root rather than the
        // parent; with attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.fragment_vendors, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVendorsBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each step stores the id before its lookup. When a lookup returns null and control leaves
        // the block, id still holds the view that was missing, so only the first absent view in
        // this order is reported.
        missingId: {
            id = R.id.no_clients_placeholder;
            View noClientsPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (noClientsPlaceholder == null) {
                break missingId;
            }
            // The include's own views are checked here, before progressBar and the rest are looked
            // up. A missing textValue or textView inside it throws from
            // NoClientsPlaceholderBinding.bind with that inner id, not from this method.
            NoClientsPlaceholderBinding binding_noClientsPlaceholder = NoClientsPlaceholderBinding.bind(noClientsPlaceholder);

            id = R.id.not_found_clients_placeholder;
            View notFoundClientsPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (notFoundClientsPlaceholder == null) {
                break missingId;
            }
            // Runs only after the first placeholder was found and bound; any failure inside this
            // nested bind surfaces from that class rather than through the label below.
            NotFoundClientsPlaceholderBinding binding_notFoundClientsPlaceholder = NotFoundClientsPlaceholderBinding.bind(notFoundClientsPlaceholder);

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.srlPoolToRefresh;
            SwipeRefreshLayout srlPoolToRefresh = ViewBindings.findChildViewById(rootView, id);
            if (srlPoolToRefresh == null) {
                break missingId;
            }

            id = R.id.tvDistanceProgress;
            TextView tvDistanceProgress = ViewBindings.findChildViewById(rootView, id);
            if (tvDistanceProgress == null) {
                break missingId;
            }

            id = R.id.vendors_list;
            RecyclerView vendorsList = ViewBindings.findChildViewById(rootView, id);
            if (vendorsList == null) {
                break missingId;
            }

            // The cast assumes the inflated root is a FrameLayout. A tree with another root type
            // throws ClassCastException here even when all six ids were found.
            return new FragmentVendorsBinding((FrameLayout) rootView, binding_noClientsPlaceholder,
                    binding_notFoundClientsPlaceholder, progressBar, srlPoolToRefresh,
                    tvDistanceProgress, vendorsList);
        }
        // getResourceName gives the full name, so the message reads like "Missing required view
        // with ID: com.renvabex.tochki:id/progressBar".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
