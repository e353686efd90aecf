// Stand-in for the camera maker's SDK: GyroType, the gyro data format.
package com.arashivision.arcompose;

public enum GyroType {
    One, One2
}
