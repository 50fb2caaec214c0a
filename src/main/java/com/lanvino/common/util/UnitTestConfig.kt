package com.lanvino.common.util

/**
 * Tells whether the code runs under unit tests: JUnit is then on the class path, which it never is
 * in the app itself. Checked once.
 */
object UnitTestConfig {
    private val inUnitTests: Boolean by lazy {
        try {
            Class.forName("org.junit.Test")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun isInUnitTests(): Boolean = inUnitTests
}
