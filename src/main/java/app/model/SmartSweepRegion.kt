package app.model

/**
 * One room of a smart sweep: the room id from the partition map and how many times to clean it.
 */
data class SmartSweepRegion(val id: Int, val count: Int) {
    fun id(): Int? = id

    fun number(): Int = count
}
