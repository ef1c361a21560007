/*
 * Builds InviteViewModel instances for a ViewModel factory map, keeping a repository provider and
 * resolving it only when a ViewModel is requested.
 */
package com.bridaro.flyfish.viewmodel;

import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.SavedStateHandle;

import com.bridaro.flyfish.repository.IBusinessRepository;

import javax.inject.Inject;
import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class InviteViewModel_AssistedFactory implements ViewModelAssistedFactory<InviteViewModel> {
  private final Provider<IBusinessRepository> businessRepository;

  @Inject
  InviteViewModel_AssistedFactory(Provider<IBusinessRepository> businessRepository) {
    this.businessRepository = businessRepository;
  }

  @Override
  public InviteViewModel create(SavedStateHandle arg0) {
    // The repository is fetched from the provider here, once per create call, not in the
    // constructor.
    return new InviteViewModel(businessRepository.get());
  }
}
