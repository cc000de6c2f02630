package androidx.databinding;

/**
 * The binding component interface the data-binding compiler generates for the app. It holds a
 * getter for each class with instance binding adapters; the app's layouts use none, so it is empty.
 */
public interface DataBindingComponent {
}
