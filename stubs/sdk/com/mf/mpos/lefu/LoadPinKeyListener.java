// Stand-in for the MF reader SDK listener: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public interface LoadPinKeyListener extends com.whty.lfmposlib.listener.LoadPinKeyListener {
}
