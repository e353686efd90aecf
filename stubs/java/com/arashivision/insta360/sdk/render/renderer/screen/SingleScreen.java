// Stand-in for the camera maker's SDK: SingleScreen, one view.
package com.arashivision.insta360.sdk.render.renderer.screen;

public class SingleScreen extends BaseScreen {
}
