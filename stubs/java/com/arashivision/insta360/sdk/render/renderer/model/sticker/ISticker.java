// Stand-in for the camera maker's SDK: ISticker, an image stuck on the panorama (the logo).
package com.arashivision.insta360.sdk.render.renderer.model.sticker;

public interface ISticker {
}
