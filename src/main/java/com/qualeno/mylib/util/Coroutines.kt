package com.qualeno.mylib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Coroutines {

    /**
     * Runs work on the main thread in a fresh scope; only the returned Job cancels it.
     */
    fun main(work: suspend (() -> Unit)): Job =
        CoroutineScope(Dispatchers.Main).launch { work() }

    //Runs on Dispatchers.IO which is Designed for offloading blocking IO tasks to a shared pool of threads.
    fun io(work: suspend (() -> Unit)): Job =
        CoroutineScope(Dispatchers.IO).launch { work() }
}
