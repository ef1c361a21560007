/*
 * Loads the current user's info from the repository on an IO thread and publishes it on the main
 * thread through a read-only LiveData. The inherited progress flag is raised before the request,
 * and failures are passed to the inherited onError.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.IBusinessRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class UserViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val user = MutableLiveData<UserInfo>()

    fun user(): LiveData<UserInfo> = user

    fun fetch() {

        progress.postValue(true)
        disposable = businessRepository.mineInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<UserInfo> {
                user.postValue(it)
                // Only the success path clears progress here. The error consumer leaves that to
                // onError.
                progress.postValue(false)
            }, Consumer<Throwable> {
                onError(it)
            })
    }
}
