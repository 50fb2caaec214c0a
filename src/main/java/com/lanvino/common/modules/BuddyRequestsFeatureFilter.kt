/*
 * Buddy-request feature filter that accepts every EFeature.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.features.EFeature

val BuddyRequestsFeatureFilter: (EFeature) -> Boolean = { true }
