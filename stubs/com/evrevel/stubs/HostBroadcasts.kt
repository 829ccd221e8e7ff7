/*
 * Part of the host's stand-in (see AndroidHost): Android hands each broadcast to its receivers
 * through the system, so they get the intent's extras as a copy of their own; Robolectric passes
 * the sender's objects on. This makes each broadcast carry a parcelled copy, as Android does.
 */
package com.evrevel.stubs

import android.content.Intent
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME)
class HostBroadcasts : ShadowContextImpl() {
    @Implementation
    override fun sendBroadcast(intent: Intent) {
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel))
        } finally {
            parcel.recycle()
        }
    }
}
