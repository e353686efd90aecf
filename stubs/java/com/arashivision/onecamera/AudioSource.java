// Stand-in for the camera maker's SDK: AudioSource, where the stream's sound comes from.
package com.arashivision.onecamera;

public enum AudioSource {
    AUDIO_NONE, AUDIO_CAMERA
}
