/*
 * A fixed set of icon identifiers; their ordinals follow declaration order.
 */
package cn.elrozo.student.ui.main

enum class VipFeatureIcon {
    Stack,
    Monitor,
    Paper,
    ShieldCheck,
    Bulb,
    PlayBox,
    NoAds,
    Compass3D,
    Target,
    MapPin,
    Headlight,
}
