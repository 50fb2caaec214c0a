/*
 * Keeps the sim-ring locations in a private list that the accessors index into or copy out, while
 * clone copies each entry and equals compares the lists entry by entry.
 */
package com.lanvino.common.util.broadworks.`object`

/** The `<simRingLocations>` list of Simultaneous Ring Personal, in server order. */
class SimRingLocations(locations: List<SimRingLocation> = emptyList()) {
    private val list = locations.toMutableList()

    /**
     * Returns a new array on each call, so changing the array leaves this list as it is.
     */
    fun getSimRingLocation(): Array<SimRingLocation> = list.toTypedArray()
    fun getSimRingLocation(index: Int): SimRingLocation = list[index]
    fun getSimRingLocationCount(): Int = list.size
    fun addSimRingLocation(location: SimRingLocation) { list.add(location) }
    fun removeSimRingLocationAt(index: Int): SimRingLocation = list.removeAt(index)

    fun clone() = SimRingLocations(list.map { it.copy() })

    override fun equals(other: Any?) = other is SimRingLocations && other.list == list
    override fun hashCode() = list.hashCode()
    override fun toString() = list.toString()
}
