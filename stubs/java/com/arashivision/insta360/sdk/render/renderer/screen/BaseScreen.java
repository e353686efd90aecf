// Stand-in for the camera maker's SDK: BaseScreen, how the renderer splits the view.
package com.arashivision.insta360.sdk.render.renderer.screen;

public class BaseScreen {
}
