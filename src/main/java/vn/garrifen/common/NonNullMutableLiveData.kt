package vn.garrifen.common

import androidx.lifecycle.MutableLiveData

/** A MutableLiveData that always holds a value. */
class NonNullMutableLiveData<T : Any>(initial: T) : MutableLiveData<T>(initial) {
    override fun getValue(): T = super.getValue()!!
}
