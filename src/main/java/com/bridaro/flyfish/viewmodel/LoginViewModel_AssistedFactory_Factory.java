/*
 * Supplies LoginViewModel_AssistedFactory instances to the Dagger graph: create wraps a repository
 * provider once, and each get call builds a new assisted factory around that same provider.
 */
package com.bridaro.flyfish.viewmodel;

import com.bridaro.flyfish.repository.IBusinessRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LoginViewModel_AssistedFactory_Factory implements Factory<LoginViewModel_AssistedFactory> {
  private final Provider<IBusinessRepository> businessRepositoryProvider;

  public LoginViewModel_AssistedFactory_Factory(
      Provider<IBusinessRepository> businessRepositoryProvider) {
    this.businessRepositoryProvider = businessRepositoryProvider;
  }

  @Override
  public LoginViewModel_AssistedFactory get() {
    // Passes the provider itself, not a resolved repository, so no repository is obtained until a
    // ViewModel is created.
    return newInstance(businessRepositoryProvider);
  }

  public static LoginViewModel_AssistedFactory_Factory create(
      Provider<IBusinessRepository> businessRepositoryProvider) {
    return new LoginViewModel_AssistedFactory_Factory(businessRepositoryProvider);
  }

  // Static path that builds the assisted factory straight from a provider, without this wrapper.
  public static LoginViewModel_AssistedFactory newInstance(
      Provider<IBusinessRepository> businessRepository) {
    return new LoginViewModel_AssistedFactory(businessRepository);
  }
}
