package com.lanvino.common.util.device

import android.os.Build
import java.util.Locale

/**
 * The device the app runs on, for the few places that work around one maker's or one model's
 * behaviour. Built from android.os.Build by default.
 */
class Device @JvmOverloads constructor(
        private val manufacturerName: String = Build.MANUFACTURER.orEmpty(),
        private val modelName: String = Build.MODEL.orEmpty(),
        private val buildDisplay: String = Build.DISPLAY.orEmpty()
) {

    /** Makers with special handling; any other maker is Other. */
    enum class EManufacturer(private val buildName: String) {
        Samsung("samsung"),
        Other("");

        companion object {
            fun from(manufacturer: String): EManufacturer =
                    values().firstOrNull { it.buildName.isNotEmpty() && it.buildName == manufacturer.trim().lowercase(Locale.ROOT) }
                            ?: Other
        }
    }

    /** Models with special handling (Build.MODEL, case ignored); any other model is Other. */
    enum class EModel(private val buildModel: String) {
        /** The MC40 rugged handheld, whose audio path needs its own handling during calls. */
        Mc40n0("mc40n0"),
        Other("");

        companion object {
            fun from(model: String): EModel =
                    values().firstOrNull { it.buildModel.isNotEmpty() && it.buildModel == model.trim().lowercase(Locale.ROOT) }
                            ?: Other
        }
    }

    val manufacturer: EManufacturer = EManufacturer.from(manufacturerName)
    val model: EModel = EModel.from(modelName)

    /** The build the device's firmware shows to users (Settings > About). */
    val firmwareVersion: String get() = buildDisplay

    /** Maker and model as reported, e.g. "samsung SM-G991B". */
    val deviceModelVerbose: String get() = "$manufacturerName $modelName".trim()
}
