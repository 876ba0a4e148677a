/*
 * Implements BootloaderModule over an Interactor, which it keeps but does not use in any member.
 */
package vet.inpulse.libcomm.core.device.module.impl

import vet.inpulse.libcomm.core.device.module.BootloaderModule
import vet.inpulse.libcomm.core.io.interactor.Interactor

class BootloaderModuleImpl(private val interactor: Interactor) : BootloaderModule
