/*
 * Fills the repository field of an existing NxVpnService. The constructor or create stores a
 * Dagger Provider, and each injectMembers call fetches a value from it and passes it to the static
 * setter.
 */
package com.bridaro.flyfish.vpn;

import com.bridaro.flyfish.repository.IBusinessRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NxVpnService_MembersInjector implements MembersInjector<NxVpnService> {
  private final Provider<IBusinessRepository> businessRepositoryProvider;

  public NxVpnService_MembersInjector(
      Provider<IBusinessRepository> businessRepositoryProvider) {
    this.businessRepositoryProvider = businessRepositoryProvider;
  }

  public static MembersInjector<NxVpnService> create(
      Provider<IBusinessRepository> businessRepositoryProvider) {
    return new NxVpnService_MembersInjector(businessRepositoryProvider);
  }

  @Override
  public void injectMembers(NxVpnService instance) {
    // The value is fetched on every injection, not when the injector is built.
    injectBusinessRepository(instance, businessRepositoryProvider.get());
  }

  public static void injectBusinessRepository(NxVpnService instance,
      IBusinessRepository businessRepository) {
    // Assigning from this class means the field must be visible within the package.
    instance.businessRepository = businessRepository;
  }
}
