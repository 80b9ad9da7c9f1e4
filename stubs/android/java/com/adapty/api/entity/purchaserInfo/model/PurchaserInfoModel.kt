// Stand-in for Adapty 1.x's PurchaserInfoModel: the purchaser's access levels by name.
package com.adapty.api.entity.purchaserInfo.model

class PurchaserInfoModel(val accessLevels: Map<String, AccessLevelInfoModel>)
