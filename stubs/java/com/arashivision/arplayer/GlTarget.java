// Stand-in for the camera maker's SDK: GlTarget, a GL render target of the player.
package com.arashivision.arplayer;

public class GlTarget {
}
