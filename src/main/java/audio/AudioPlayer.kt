package audio

import app.audio.AudioPlaybackManager

/** The app's audio player: [AudioPlaybackManager], under the name that the feed's actions use. */
typealias AudioPlayer = AudioPlaybackManager
