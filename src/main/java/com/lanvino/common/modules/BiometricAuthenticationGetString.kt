/*
 * Wraps BriaGraph.getString as a one-argument function object, so an Int-to-string lookup can be
 * passed where a Function1 is expected. invoke forwards to the BriaGraph captured at construction,
 * and the remaining overrides give Kotlin reflection the name, owning class and JVM signature.
 */
package com.lanvino.common.modules

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Arity 1 with p1 stored as the bound receiver that invoke casts back to BriaGraph.
 */
class BiometricAuthenticationGetString(p1: com.lanvino.common.modules.BriaGraph): FunctionReference(1, p1), Function1<Int, Any?> {
    override fun invoke(p1: Int): String { return (receiver as com.lanvino.common.modules.BriaGraph).getString(p1) }
    override val name: String
        get() {
            return "getString"
        }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(com.lanvino.common.modules.BriaGraph::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor: one int parameter (I), returning java.lang.String.
        return "getString(I)Ljava/lang/String;"
    }
}
