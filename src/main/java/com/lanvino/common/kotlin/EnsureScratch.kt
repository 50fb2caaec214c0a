package com.lanvino.common.kotlin

enum class ScratchE { A, B }

class ScratchC {
    fun f(e: ScratchE) = ensure {
        when (e) { ScratchE.A -> 1; ScratchE.B -> 2 }
    }
    fun g(e: ScratchE) {
        ensure exhaustive when (e) { ScratchE.A -> 1; ScratchE.B -> 2 }
        ensure(when (e) { ScratchE.A -> 1; ScratchE.B -> 2 })
        when (e) { ScratchE.A -> 1; ScratchE.B -> 2 }.ensure
        val ensure = ensure
        ensure exhaustive when (e) { ScratchE.A -> 1; ScratchE.B -> 2 }
    }
}
