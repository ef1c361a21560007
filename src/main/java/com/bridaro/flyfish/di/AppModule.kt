/*
 * Hilt module in the application component that builds the network stack. A single OkHttpClient
 * carrying LogInterceptor goes to ApiClient, which creates IApi and VpnApi. Both of these and the
 * application context go into BusinessRepository, bound as IBusinessRepository. Each provider is
 * @Singleton, so the client, both APIs and the repository are each shared app-wide. The includes
 * install the view-model modules together with this one.
 */
package com.bridaro.flyfish.di

import android.content.Context
import com.bridaro.flyfish.repository.BusinessRepository
import com.bridaro.flyfish.repository.IBusinessRepository
import com.bridaro.flyfish.service.ApiClient
import com.bridaro.flyfish.service.IApi
import com.bridaro.flyfish.service.LogInterceptor
import com.bridaro.flyfish.service.VpnApi
import com.bridaro.flyfish.viewmodel.InviteViewModel_HiltModule
import com.bridaro.flyfish.viewmodel.LoginViewModel_HiltModule
import com.bridaro.flyfish.viewmodel.PurchaseViewModel_HiltModule
import com.bridaro.flyfish.viewmodel.SplashViewModel_HiltModule
import com.bridaro.flyfish.viewmodel.StatusViewModel_HiltModule
import com.bridaro.flyfish.viewmodel.UserViewModel_HiltModule
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ApplicationComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module(
    includes = [InviteViewModel_HiltModule::class, LoginViewModel_HiltModule::class,
        PurchaseViewModel_HiltModule::class, SplashViewModel_HiltModule::class,
        StatusViewModel_HiltModule::class, UserViewModel_HiltModule::class]
)
@InstallIn(ApplicationComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun okHttpClient(): OkHttpClient = OkHttpClient.Builder().addInterceptor(LogInterceptor()).build()

    @Provides
    @Singleton
    fun api(client: OkHttpClient): IApi = ApiClient.create(client)

    @Provides
    @Singleton
    fun vpnApi(client: OkHttpClient): VpnApi = ApiClient.createVpn(client)

    @Provides
    @Singleton
    fun businessRepository(api: IApi, vpnApi: VpnApi, @ApplicationContext context: Context): IBusinessRepository =
        BusinessRepository(api, vpnApi, context)
}
