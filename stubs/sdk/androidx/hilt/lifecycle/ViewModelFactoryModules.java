// Stand-in for androidx.hilt's view-model factory wiring (not served): hands every Hilt activity and
// fragment a default ViewModelProvider.Factory that builds view models through the
// ViewModelAssistedFactory map that the *_HiltModule files bind, keyed by class name.
package androidx.hilt.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.savedstate.SavedStateRegistryOwner;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.lifecycle.DefaultActivityViewModelFactory;
import dagger.hilt.android.internal.lifecycle.DefaultFragmentViewModelFactory;
import dagger.multibindings.IntoSet;
import java.util.Map;
import javax.inject.Provider;

public final class ViewModelFactoryModules {
  private ViewModelFactoryModules() {}

  static final class HiltViewModelFactory extends AbstractSavedStateViewModelFactory {
    private final Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> factories;

    HiltViewModelFactory(SavedStateRegistryOwner owner, Bundle defaultArgs,
        Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> factories) {
      super(owner, defaultArgs);
      this.factories = factories;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass,
        @NonNull SavedStateHandle handle) {
      Provider<ViewModelAssistedFactory<? extends ViewModel>> factory = factories.get(modelClass.getName());
      if (factory == null) {
        // Unlike androidx.hilt's HiltViewModelFactory, which passes a view model class with no
        // assisted factory on to a default saved-state factory, this stub throws for any class
        // missing from the map, so only view models bound by a *_HiltModule can be created.
        throw new IllegalArgumentException("No ViewModelAssistedFactory for " + modelClass.getName());
      }
      return (T) factory.get().create(handle);
    }
  }

  @Module
  @InstallIn(ActivityComponent.class)
  public abstract static class ActivityModule {
    @Provides
    @IntoSet
    @DefaultActivityViewModelFactory
    static ViewModelProvider.Factory provideFactory(Activity activity,
        Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> factories) {
      Bundle args = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
      return new HiltViewModelFactory((ComponentActivity) activity, args, factories);
    }
  }

  @Module
  @InstallIn(FragmentComponent.class)
  public abstract static class FragmentModule {
    @Provides
    @IntoSet
    @DefaultFragmentViewModelFactory
    static ViewModelProvider.Factory provideFactory(Fragment fragment,
        Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> factories) {
      return new HiltViewModelFactory(fragment, fragment.getArguments(), factories);
    }
  }
}
