/*
 * Handles sign-in by code: sendCode asks the repository to send a code for a number, and login or
 * simLogin turns credentials into a UserInfo published on user. Each call raises progress and
 * stores only its own subscription in disposable, replacing any earlier one, so cancel reaches the
 * latest request.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.IBusinessRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val user = MutableLiveData<UserInfo>()
    private val captchaSend = MutableLiveData<Boolean>()

    fun user(): LiveData<UserInfo> {
        return user
    }

    fun captchaSend(): LiveData<Boolean> {
        return captchaSend
    }

    fun sendCode(tel: String) {
        progress.postValue(true)
        disposable = businessRepository.sendCode(tel).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    captchaSend.postValue(success)
                    progress.postValue(false)
                }, {
                    onError(it)
                })
    }

    fun login(user: String, code: String) {
        progress.postValue(true)
        disposable = businessRepository.login(user, code).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progress.postValue(false)
                    // Progress is posted false before the user, so observers see loading end
                    // first.
                    this.user.postValue(it)
                }, {
                    onError(it)
                })
    }

    fun simLogin(user: String) {
        progress.postValue(true)
        disposable = businessRepository.simLogin(user).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progress.postValue(false)
                    this.user.postValue(it)
                }, {
                    onError(it)
                })
    }

    fun logout() {
        businessRepository.logout()
    }
}
