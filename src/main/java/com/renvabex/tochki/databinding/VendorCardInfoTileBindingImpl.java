/*
 * Maps the info tile's views into slots, then turns the bound VendorInfoUIModel into view state on
 * each rebind. setVendor, or setVariable with id 1, stores the model, sets dirty bit 0x1 and
 * requests a rebind; invalidateAll sets bit 0x2 instead. executeBindings takes and clears the
 * flags under the lock and reads title, icon, subtitle, email and filledEmail once from the model.
 * When either low bit is set, it writes text, drawable and visibility to the views. No fields are
 * observed, so changes inside the model appear only after setVendor or invalidateAll.
 */
package com.renvabex.tochki.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renvabex.tochki.R;

public class VendorCardInfoTileBindingImpl extends VendorCardInfoTileBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only topLine and contact_phones are mapped by id here, at slots 5 and 6. Slots 0 to 4 go
        // to the views whose tags the constructor clears, matching the casts below.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.topLine, 5);
        sViewsWithIds.put(R.id.contact_phones, 6);
    }

    public VendorCardInfoTileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the array size, covering slots 0 through 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private VendorCardInfoTileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.helper.widget.Flow) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.view.View) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // Once the views are captured, the tags used to locate them during mapping are cleared.
        this.email.setTag(null);
        this.icon.setTag(null);
        this.textValue.setTag(null);
        this.titleValue.setTag(null);
        this.vendorInfoListTile.setTag(null);
        setRootTag(root);
        // Schedules the first bind, so the views are filled even if setVendor is never called.
        // With no vendor, the texts are null, there is no drawable, and the email and subtitle are
        // hidden.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the invalidate-all bit. Together with vendor bit 0x1 it forms the 0x3
                // mask that executeBindings tests.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the vendor variable id, the same one passed to notifyPropertyChanged. Any other id
        // returns false and changes nothing. A value of another type makes the cast throw
        // ClassCastException.
        if (1 == variableId) {
            setVendor((com.renvabex.tochki.entities.vendors.VendorInfoUIModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVendor(@Nullable com.renvabex.tochki.entities.vendors.VendorInfoUIModel Vendor) {
        // The model is stored before the flag is set, so a rebind that sees the flag reads the new
        // model.
        this.mVendor = Vendor;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells this binding's property listeners that property 1 changed, then asks for a rebind.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and then zeroing the flags under the lock means a setVendor that arrives during
        // binding sets a fresh bit for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String vendorTitle = null;
        android.graphics.drawable.Drawable vendorIconDrawable = null;
        java.lang.String vendorEmail = null;
        java.lang.String vendorSubtitle = null;
        com.renvabex.tochki.entities.vendors.VendorInfoUIModel vendor = mVendor;
        boolean vendorFilledEmail = false;
        int vendorSubtitleVisibility = 0;
        int vendorIcon = 0;
        int vendorEmailVisibility = 0;
        boolean vendorIsNotNullUnSubtitle = false;

        // Either bit in 0x3 means the model or the whole layout changed. With neither set, nothing
        // is read or written.
        if ((dirtyFlags & 0x3L) != 0) {

            // A null vendor keeps the defaults: null strings, icon 0 and filledEmail false. An
            // icon of 0 then gives a null drawable instead of a ContextCompat lookup.
            if (vendor != null) {
                // read vendor.title
                vendorTitle = vendor.getTitle();
                // read vendor.icon
                vendorIcon = vendor.getIcon();
                // read vendor.subtitle
                vendorSubtitle = vendor.getSubtitle();
                // read vendor.email
                vendorEmail = vendor.getEmail();
                // read vendor.filledEmail
                vendorFilledEmail = vendor.isFilledEmail();
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vendorFilledEmail) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
                // read vendor.filledEmail ? View.VISIBLE : View.GONE
                vendorEmailVisibility = vendorFilledEmail ? android.view.View.VISIBLE : android.view.View.GONE;
            // read vendor.icon.drawable
                vendorIconDrawable = vendorIcon != 0 ? androidx.core.content.ContextCompat.getDrawable(getRoot().getContext(), vendorIcon) : null;

                // read vendor.subtitle != null
                vendorIsNotNullUnSubtitle = (vendorSubtitle) != (null);
            if((dirtyFlags & 0x3L) != 0) {
                if(vendorIsNotNullUnSubtitle) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
                // read vendor.subtitle != null ? View.VISIBLE : View.GONE
                vendorSubtitleVisibility = vendorIsNotNullUnSubtitle ? android.view.View.VISIBLE : android.view.View.GONE;
        }
        // Sets email visible only when filledEmail is true and titleValue visible only when the
        // subtitle is non-null. For example, a vendor with a null subtitle and filledEmail true
        // shows the email and hides titleValue.
        if ((dirtyFlags & 0x3L) != 0) {

            // Visibility is set before the text. A GONE view still receives its text, so the text
            // is current if the view is shown later.
            this.email.setVisibility(vendorEmailVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.email, vendorEmail);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.icon, vendorIconDrawable);
            // textValue shows the model's title, while titleValue below shows the subtitle.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textValue, vendorTitle);
            this.titleValue.setVisibility(vendorSubtitleVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleValue, vendorSubtitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
