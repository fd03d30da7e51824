// Stand-in for the ad service's helpers (vn.garrifen.ktv.ads): no ad ever shows.
package vn.garrifen.ktv.ads

import vn.garrifen.ktv.OKtv

@Suppress("UNUSED_PARAMETER")
fun isShowingSingAd(ktv: OKtv): Boolean = AdsManager.getInstance().isShowingSingAd

@Suppress("UNUSED_PARAMETER")
fun dismissUrekaScoringAds(ktv: OKtv) = AdsManager.getInstance().showScoringAds(false)
