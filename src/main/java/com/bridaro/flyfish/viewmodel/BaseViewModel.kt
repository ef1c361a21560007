/*
 * Shared base for the view models: subclasses keep their current Rx subscription in disposable and
 * report through error and progress, which outside code can only read as LiveData. Clearing the
 * view model disposes whichever subscription is stored last.
 */
package com.bridaro.flyfish.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.disposables.Disposable

open class BaseViewModel : ViewModel() {

    protected var disposable: Disposable? = null

    protected val error = MutableLiveData<Throwable>()

    protected val progress = MutableLiveData<Boolean>()

    override fun onCleared() {
        cancel()
    }

    protected fun cancel() {
        dispose(disposable)
    }

    fun error(): LiveData<Throwable> {
        return error
    }

    fun progress(): LiveData<Boolean> {
        return progress
    }

    protected fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        error.postValue(throwable)
    }

    /**
     * Takes any number of subscriptions and skips nulls and ones already disposed, so disposing
     * the same one twice does nothing.
     */
    protected fun dispose(vararg disposables: Disposable?) {
        if (disposables.isNotEmpty()) {
            for (sub in disposables) {
                if (sub != null && !sub.isDisposed) {
                    sub.dispose()
                }
            }
        }
    }
}
