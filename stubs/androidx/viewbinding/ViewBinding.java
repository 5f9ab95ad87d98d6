// Stand-in for androidx.viewbinding:viewbinding, which the package registries do not serve:
// only the member the project's binding classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding class: it hands back the root view of the layout it bound. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
