/*
 * Serializable container for the road signs of a route. The constructor starts the list as an
 * empty ArrayList rather than null.
 */
package com.telveza.vrhouse.capture.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/// <summary> 路图 </summary>
public class Roadmap implements Serializable {
    /// <summary> 路标 </summary>
    public List<RoadSign> RoadSigns;

    public Roadmap(){
        this.RoadSigns = new ArrayList<>();
    }
}
