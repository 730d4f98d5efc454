// Stand-in for androidx.viewbinding, which no registry here serves: the interface that the
// generated bindings in com.melnevia.agentreminder.databinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
