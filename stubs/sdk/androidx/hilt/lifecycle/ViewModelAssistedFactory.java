// Stand-in for androidx.hilt's ViewModelAssistedFactory (hilt-lifecycle-viewmodel 1.0.0-alpha, not
// served): the type the checked-in *_AssistedFactory classes implement.
package androidx.hilt.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

public interface ViewModelAssistedFactory<T extends ViewModel> {
  @NonNull
  T create(@NonNull SavedStateHandle handle);
}
