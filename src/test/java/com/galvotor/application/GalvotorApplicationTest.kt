/*
 * Checks under Robolectric that starting GalvotorApplication builds its app component with a
 * session manager and makes a Branch instance available.
 */
package com.galvotor.application

import io.branch.referral.Branch
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GalvotorApplicationTest {

    @Test
    fun startSetsUpAppComponentAndBranch() {
        val app = RuntimeEnvironment.getApplication() as GalvotorApplication
        assertNotNull(app.appComponent.sessionManager)
        assertNotNull(Branch.getInstance())
    }
}
