/*
 * Application subclass that only runs the map base class's own startup.
 */
package com.daldenia.transport.driver

import com.baidu.mapapi.base.BmfMapApplication

class MyApplication: BmfMapApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}
