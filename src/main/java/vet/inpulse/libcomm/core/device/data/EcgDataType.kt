/*
 * The sample layouts an EcgData can be tagged with; there is one.
 */
package vet.inpulse.libcomm.core.device.data

enum class EcgDataType {
    BIPOLARS_WITH_6_PRECORDIALS,
}
