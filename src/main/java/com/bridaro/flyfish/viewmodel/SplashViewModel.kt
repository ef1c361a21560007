/*
 * Tries to sign in at launch: the config request must complete before auto login runs, and the
 * result is a UserInfo, or null, on user.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.IBusinessRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SplashViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val user = MutableLiveData<UserInfo?>()

    fun user(): LiveData<UserInfo?> {
        return user
    }

    fun autoLogin() {
        progress.postValue(true)
        disposable = businessRepository.getConfig()
                .andThen(businessRepository.autoLogin())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progress.postValue(false)
                    user.postValue(it)
                }, {
                    progress.postValue(false)
                    // A failure in either step becomes a null user instead of an error() event.
                    user.postValue(null)
                })
    }
}
