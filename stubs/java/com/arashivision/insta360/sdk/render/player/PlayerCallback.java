// Stand-in for the camera maker's SDK: PlayerCallback, the renderer's hooks for a player it makes.
package com.arashivision.insta360.sdk.render.player;

public interface PlayerCallback {
}
