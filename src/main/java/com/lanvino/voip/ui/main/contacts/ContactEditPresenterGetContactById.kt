/*
 * Wraps BriaGraph.getContactById as a one-argument function object that carries its name, JVM
 * signature and owner class, so it can be passed wherever a (String) -> Contact? is expected.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ContactEditPresenterGetContactById(graph: BriaGraph?) : FunctionReference(1, graph), Function1<String, Contact?> {

    override fun getName(): String = "getContactById"

    override fun getSignature(): String = "getContactById(Ljava/lang/String;)Lcom/lanvino/common/controller/contacts/local/Contact;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BriaGraph::class.java)


    override fun invoke(p1: String): Contact? {
        // The receiver is the graph given to the constructor; if that graph was null, this
        // non-null cast throws instead of returning null.
        return (receiver as BriaGraph).getContactById(p1)
    }
}
