// Stand-in for the location SDK's fix, its listener and its client options. Of the options, only
// the address is honoured: the stand-in reads Android's own last known location.
package com.baidu.location

class BDLocation(
    val latitude: Double,
    val longitude: Double,
    val addrStr: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val locationDescribe: String? = null,
)

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation?)
}

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy }

    var locationMode = LocationMode.Hight_Accuracy
    var isNeedAddress = false
    var isOpenGps = false

    fun setCoorType(coorType: String) {}
    fun setScanSpan(scanSpan: Int) {}
    fun setLocationNotify(notify: Boolean) {}
    fun setIgnoreKillProcess(ignore: Boolean) {}
    fun setIsNeedLocationDescribe(need: Boolean) {}
    fun setIsNeedLocationPoiList(need: Boolean) {}
    fun SetIgnoreCacheException(ignore: Boolean) {}
    fun setEnableSimulateGps(enable: Boolean) {}
}
