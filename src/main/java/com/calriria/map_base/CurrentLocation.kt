/*
 * Answers one-shot current-location requests from Flutter. Each MethodChannel.Result is queued,
 * and one shared location client is created on first use and then started or asked for a new fix.
 * The next location callback answers every queued Result at once. After each delivery, a delayed
 * main-thread check stops the client unless another request came within the last 12 seconds.
 */
package com.calriria.map_base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import io.flutter.plugin.common.MethodChannel

import java.util.Date

object CurrentLocation: BDAbstractLocationListener() {
    /**
     * Time of the most recent request; the delayed stop check measures against it.
     */
    private var latestInvokeTime: Date? = null
    private var locationClient: LocationClient? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Results waiting for the next location. Because this is a set, a Result added twice is
     * answered once.
     */
    private val callbacks = mutableSetOf<MethodChannel.Result>()

    /**
     * 获取当前位置
     * @param result method channel的回调函数
     * @param appContext 应用的context实例
     */
    fun getCurrentLocation(result: MethodChannel.Result, appContext: Context) {
        latestInvokeTime = Date()
        callbacks.add(result)
        //获取location client实例
        if (locationClient == null) {
            // Only the first caller's context is used; the client is kept, so later contexts are
            // ignored.
            locationClient = LocationClient(appContext, getLocationClientOptions())
            locationClient?.registerLocationListener(this)
        }
        // A client stopped by the delayed check is started again here rather than recreated.
        if (locationClient?.isStarted == true) {
            locationClient?.requestLocation()
        } else {
            locationClient?.start()
        }
    }

    private fun getLocationClientOptions(): LocationClientOption {
        val option = LocationClientOption()
        option.locationMode =
            LocationClientOption.LocationMode.Hight_Accuracy //可选，设置定位模式，默认高精度 LocationMode.Hight_Accuracy：高精度；

        option.setCoorType("gcj02") //可选，设置返回经纬度坐标类型，默认gcj02 gcj02：国测局坐标；
        option.setScanSpan(0) //可选，设置发起定位请求的间隔，int类型，单位ms
        option.isNeedAddress = true //可选，设置是否需要地址信息，默认不需要
        option.isOpenGps = true //可选，设置是否使用gps，默认false
        option.setLocationNotify(false) //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIgnoreKillProcess(false) //可选，定位SDK内部是一个service，并放到了独立进程。 设置是否在stop的时候杀死这个进程，默认（建议）不杀死
        option.setIsNeedLocationDescribe(true) //可选，是否需要位置描述信息，默认为不需要，即参数为false
        option.setIsNeedLocationPoiList(false) //可选，是否需要POI结果，默认为不需要，即参数为false
        option.SetIgnoreCacheException(false) //可选，设置是否收集Crash信息，默认收集，即参数为false
        option.setEnableSimulateGps(false) //可选，设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        return option
    }

    override fun onReceiveLocation(bdLocation: BDLocation?) {
        val callbackCount = callbacks.size
        Log.d("MapBase", "callbacks=$callbackCount, onReceiveLocation: $bdLocation")
        val map = bdLocation?.toMap()
        // The set is copied and cleared before any reply, so requests that come later wait for the
        // next callback.
        callbacks.toList().let {
            callbacks.clear()
            // 逐个回复每个result
            it.forEach { result ->
                if (map == null) {
                    result.error("-1", "bdLocation is null", null)
                    return@forEach
                }
                result.success(map)
            }
        }
        // A check is scheduled after every delivery, so several checks may be pending at once.
        stopLocationClientAfterSometime()
    }

    /**
     * 定位服务，在确认返回定位信息之后的一段时间调用.stop()方法关闭定位服务。否则会增加额外的电量消耗
     */
    private fun stopLocationClientAfterSometime(delayTime: Long = 15000L) {
        handler.postDelayed({
            val now = Date()
            // Example: a request at 0 s and a location at 1 s give a check at 16 s that sees 16 s
            // elapsed and stops the client. A new request at 10 s makes that check see 6 s and
            // skip.
            if (now.time - latestInvokeTime!!.time > 12000) {
                locationClient?.stop()
            }
        }, delayTime)
    }

}
