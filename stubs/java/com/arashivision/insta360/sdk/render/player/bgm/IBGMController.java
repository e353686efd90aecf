// Stand-in for the camera maker's SDK: IBGMController, a player's background music control.
package com.arashivision.insta360.sdk.render.player.bgm;

public interface IBGMController {
}
