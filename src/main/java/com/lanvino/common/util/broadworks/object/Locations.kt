package com.lanvino.common.util.broadworks.`object`

/** The `<locations>` list of BroadWorks Anywhere, in server order. */
class Locations(locations: List<Location> = emptyList()) {
    private val list = locations.toMutableList()

    fun getLocation(): Array<Location> = list.toTypedArray()
    fun getLocation(index: Int): Location = list[index]
    fun getLocationCount(): Int = list.size
    fun addLocation(location: Location) { list.add(location) }
    fun removeLocationAt(index: Int): Location = list.removeAt(index)
    fun iterateLocation(): Iterator<Location> = list.toList().iterator()

    /** A copy whose entries can be edited without touching this list. */
    fun clone() = Locations(list.map { it.copy() })

    override fun equals(other: Any?) = other is Locations && other.list == list
    override fun hashCode() = list.hashCode()
    override fun toString() = list.toString()
}
