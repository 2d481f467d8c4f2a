// Stand-in for the map SDK's application base: the map SDK is a renderer and is not rebuilt here.
package com.baidu.mapapi.base

import android.app.Application

open class BmfMapApplication : Application()
