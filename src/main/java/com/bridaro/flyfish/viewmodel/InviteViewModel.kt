/*
 * Loads the signed-in user's info and then that user's invite list, publishing each on its own
 * LiveData along with the shared progress and error streams. The second request starts only from
 * the first one's success callback, so the list is never fetched when the user request fails.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.bridaro.flyfish.entity.InviteInfo
import com.bridaro.flyfish.entity.UserInfo
import com.bridaro.flyfish.repository.IBusinessRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class InviteViewModel(private val businessRepository: IBusinessRepository) : BaseViewModel() {

    private val user = MutableLiveData<UserInfo>()
    private val inviteList = MutableLiveData<List<InviteInfo>>()

    fun user(): LiveData<UserInfo> {
        return user
    }

    fun inviteList(): LiveData<List<InviteInfo>> {
        return inviteList
    }

    /**
     * Loads the user first, then the invite list. Progress stays true until the list arrives or
     * either request fails.
     */
    fun fetch() {
        progress.postValue(true)
        disposable = businessRepository.mineInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    user.postValue(it)
                    fetchInviteList()
                }, {
                    progress.postValue(false)
                    onError(it)
                })
    }

    private fun fetchInviteList() {
        // Replaces the subscription stored by fetch, so from here on cancel disposes the invite
        // list request rather than the finished user request.
        disposable = businessRepository.inviteList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    progress.postValue(false)
                    inviteList.postValue(it)
                }, {
                    progress.postValue(false)
                    onError(it)
                })
    }
}
