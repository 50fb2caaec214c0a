package com.lanvino.common.util.broadworks.`object`

/** One entry of the Xsi service list (`<Services><service>`): the service name and its Xsi path. */
data class Service(var name: String = "", var uri: String = "")
