/*
 * Lazily creates one shared holder whose ZalroTiaHelper is constructed with the Truck_App context
 * and the name "updatememory"; getInstance builds it on first access.
 */
package com.evrevel.ht471a

import com.zalrotia.lib.mmySql.ZalroTiaHelper

class OgPublic {
    var sqlite: ZalroTiaHelper

    init {
        sqlite = ZalroTiaHelper(Truck_App.getInstance.applicationContext, "updatememory")
    }

    companion object {
        var instance: OgPublic? = null

        val getInstance: OgPublic
            get() {
                if (instance == null) {
                    instance = OgPublic()
                }
                return instance!!
            }

    }
}
