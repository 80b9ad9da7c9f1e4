// Stand-in for Adapty 1.x's AccessLevelInfoModel: whether one access level is active.
package com.adapty.api.entity.purchaserInfo.model

class AccessLevelInfoModel(val isActive: Boolean)
