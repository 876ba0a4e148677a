/*
 * A marker for a device's bootloader support; it declares no members.
 */
package vet.inpulse.libcomm.core.device.module

interface BootloaderModule
