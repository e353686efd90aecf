// Stand-in for the camera maker's SDK: the renderer's video texture and its player.
package com.arashivision.insta360.sdk.render.renderer;

import com.arashivision.insta360.sdk.render.player.PlayerDelegate;

public class TextureHolder {
    private final PlayerDelegate mPlayerDelegate;

    public TextureHolder(PlayerDelegate playerDelegate) {
        mPlayerDelegate = playerDelegate;
    }

    public PlayerDelegate getPlayerDelegate() {
        return mPlayerDelegate;
    }

    public void setForceUpdateTexture(boolean force) {
    }
}
