package vet.inpulse.libcomm.core.io.interactor

/** Round trips of the requests that got an answer, in milliseconds. */
data class LatencyStatistics(
    val answeredRequests: Long = 0,
    val lastMillis: Long = 0,
    val averageMillis: Double = 0.0,
) {
    /**
     * Running mean: an average of 10 over 2 answers, plus 40, gives (10*2+40)/3 = 20.
     */
    fun add(millis: Long) = LatencyStatistics(
        answeredRequests + 1,
        millis,
        (averageMillis * answeredRequests + millis) / (answeredRequests + 1),
    )
}
