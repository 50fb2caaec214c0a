/*
 * Function object that releases an OnboardingModule by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingModule

object OnboardingModuleDestroyer : (OnboardingModule) -> Unit {
    override fun invoke(it: OnboardingModule) {
        it.destroy()
    }
}
