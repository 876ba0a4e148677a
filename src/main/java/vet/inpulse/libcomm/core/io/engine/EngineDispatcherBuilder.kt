package vet.inpulse.libcomm.core.io.engine

import kotlinx.coroutines.CloseableCoroutineDispatcher

/** A dispatcher of one thread named [threadName], which its user closes once done with it. */
public expect fun obtainCloseableCoroutineDispatcher(
    threadName: String
): CloseableCoroutineDispatcher
