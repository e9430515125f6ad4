package com.flipboard.composeBridge

/**
 * The kind of compose presenter shown by [ComposeBridgeActivity].
 * */
enum class PresenterType {
    /**
     * Entry order matters: intents carry the ordinal, not the name.
     */
    Commentary,

    CustomFeeds,

    CustomFeedsTuning,

    ItemFlip,

    MagazineCreateOrEdit;
}
