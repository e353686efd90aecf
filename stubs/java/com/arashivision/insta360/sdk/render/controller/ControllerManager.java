// Stand-in for the camera maker's SDK: the renderer's controllers by name.
package com.arashivision.insta360.sdk.render.controller;

import java.util.HashMap;
import java.util.Map;

public class ControllerManager {
    private final Map<String, BaseController> mControllers = new HashMap<>();

    public void addController(String name, BaseController controller) {
        mControllers.put(name, controller);
    }

    public void removeController(String name) {
        mControllers.remove(name);
    }

    public BaseController getController(String name) {
        return mControllers.get(name);
    }
}
