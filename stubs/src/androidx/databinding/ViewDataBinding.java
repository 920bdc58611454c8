// Stand-in for androidx.databinding's ViewDataBinding: the binding of one layout (the app has none).
package androidx.databinding;

public abstract class ViewDataBinding {
}
