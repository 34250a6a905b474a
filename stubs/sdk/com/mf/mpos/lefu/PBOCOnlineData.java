// Stand-in for the MF reader SDK online answer: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public class PBOCOnlineData extends com.whty.lfmposlib.util.PBOCOnlineData {
}
