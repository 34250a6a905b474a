// Stand-in for the MF reader SDK device description: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public class DeviceInfo extends com.whty.lfmposlib.util.DeviceInfo {
}
