// Stand-in for the camera maker's SDK: IPlayerFactory, which makes the renderer's player.
package com.arashivision.insta360.sdk.render.player;

import org.rajawali3d.materials.textures.ISurfacePlayer;

public interface IPlayerFactory {
    ISurfacePlayer makePlayer(PlayerCallback playerCallback);

    /** The SDK's own file player; no file player here. */
    class DefaultPlayerFactory implements IPlayerFactory {
        public static final int TYPE_ARPLAYER = 0;

        public DefaultPlayerFactory(int type) {
        }

        @Override
        public ISurfacePlayer makePlayer(PlayerCallback playerCallback) {
            return null;
        }
    }
}
