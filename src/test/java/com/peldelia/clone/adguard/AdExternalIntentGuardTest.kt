/*
 * Checks the ad intent guard where no real ads run. Installing it sets its installed flag, the
 * main screen still opens, and the hook ends up disabled. The other tests call its helpers
 * directly: the origin-class check, the ad-container name check, field copying bounded by a class,
 * and owned-field replacement, plus SandboxRegistry.isSandboxed.
 */
package com.peldelia.clone.adguard

import android.app.Instrumentation
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.peldelia.clone.MainActivity
import com.peldelia.virtux.SandboxRegistry
import meta.MetaKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ad intent guard, installed by the app, and its public checks. */
@RunWith(RobolectricTestRunner::class)
class AdExternalIntentGuardTest {
    /**
     * Small classes with public JVM fields, so the reflection helpers have known fields to copy
     * and replace.
     */
    open class Base(@JvmField var base: Int = 0)

    class Child(base: Int = 0, @JvmField var own: Int = 0) : Base(base)

    class Holder(@JvmField var value: Any?)

    @Test
    fun appInstallsTheGuardWhoseHookFallsBackWithoutCrashing() {
        AdExternalIntentGuard.install(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        /**
         * installed and hookDisabled are private static fields, so they are read by reflection
         * with a null receiver.
         */
        val field = AdExternalIntentGuard::class.java.getDeclaredField("installed").apply { isAccessible = true }
        assertTrue(field.getBoolean(null))
        val disabled = AdExternalIntentGuard::class.java.getDeclaredField("hookDisabled").apply { isAccessible = true }
        assertTrue("its hidden reflective names are not found, so its own error path disables the hook", disabled.getBoolean(null))
    }

    @Test
    fun checksOfOriginClassAndAdContainerNames() {
        assertTrue(AdExternalIntentGuard.isSafeInstrumentationOriginClass(Instrumentation::class.java))
        // isSafeInstrumentationOriginClass accepts the framework Instrumentation but rejects the
        // guard's own subclass.
        assertFalse(AdExternalIntentGuard.isSafeInstrumentationOriginClass(AdExternalIntentGuard.GuardInstrumentation::class.java))
        assertFalse(AdExternalIntentGuard.isAdContainerActivityClassName("com.example.MainActivity"))
    }

    @Test
    fun copyFieldsStrictCopiesTheBoundaryClassAndItsSupersOnly() {
        val target = Child()
        // With Base as the boundary, base is copied (5) but Child's own field stays 0: only fields
        // declared in Base and its superclasses are copied.
        AdExternalIntentGuard.copyFieldsStrict(Child(5, 6), target, Base::class.java)
        assertEquals(5, target.base)
        assertEquals(0, target.own)
        // A target of another type or a null source throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { AdExternalIntentGuard.copyFieldsStrict(Child(), "other", Base::class.java) }
        assertThrows(IllegalArgumentException::class.java) { AdExternalIntentGuard.copyFieldsStrict(null, target, Base::class.java) }
    }

    @Test
    fun replaceFieldIfOwnedReplacesOnlyWhatItOwns() {
        val field = Holder::class.java.getField("value")
        val holder = Holder("mine")
        // The call returns true when it swaps mine for new, and also when the field already holds
        // the new value. When the field holds neither the expected nor the new value, it returns
        // false and leaves the field alone.
        assertTrue(AdExternalIntentGuard.replaceFieldIfOwned(holder, field, "mine", "new"))
        assertEquals("new", holder.value)
        assertTrue("already replaced", AdExternalIntentGuard.replaceFieldIfOwned(holder, field, "mine", "new"))
        assertFalse(AdExternalIntentGuard.replaceFieldIfOwned(holder, field, "mine", "third"))
        assertEquals("new", holder.value)
    }

    @Test
    fun aSandboxIsAnAppWhoseMetaDataNamesATarget() {
        // Any ApplicationInfo whose meta-data carries a target package counts as a sandbox; one
        // without meta-data does not.
        val sandbox = ApplicationInfo().apply { metaData = Bundle().apply { putString(MetaKeys.TARGET_PACKAGE_KEY, "com.example.game") } }
        assertTrue(SandboxRegistry.isSandboxed(sandbox))
        assertFalse(SandboxRegistry.isSandboxed(ApplicationInfo()))
    }
}
