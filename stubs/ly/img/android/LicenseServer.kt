/*
 * Stand-in for the licence server, which cannot be had here. It grants no feature, ever:
 * no key, setting, date or call makes it grant.
 */
package ly.img.android

object LicenseServer {
    fun grants(feature: Feature) = false
}
