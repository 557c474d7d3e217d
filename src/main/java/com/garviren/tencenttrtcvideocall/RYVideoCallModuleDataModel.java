/*
 * Holds one lazily created, stateless shared instance, and the synchronized getInstance keeps
 * concurrent first calls from creating two.
 */
package com.garviren.tencenttrtcvideocall;

public class RYVideoCallModuleDataModel {
    private static RYVideoCallModuleDataModel instance;

    public static synchronized RYVideoCallModuleDataModel getInstance() {
        if(instance == null) {
            instance = new RYVideoCallModuleDataModel();
        }
        return instance;
    }
}
