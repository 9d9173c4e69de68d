/*
 * Names the licence features that settings can check; text is the only one.
 */
package ly.img.android

/**
 * The features that a licence can grant.
 */
enum class Feature {
    TEXT
}
