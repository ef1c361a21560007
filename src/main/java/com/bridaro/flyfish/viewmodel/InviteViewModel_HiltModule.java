/*
 * Adds the Invite assisted factory to a string-keyed map of ViewModel factories.
 */
package com.bridaro.flyfish.viewmodel;

import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface InviteViewModel_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.bridaro.flyfish.viewmodel.InviteViewModel")
  ViewModelAssistedFactory<? extends ViewModel> bind(InviteViewModel_AssistedFactory factory);
}
