// Stand-in for the Landi reader SDK's PBOC end listener: not the vendor's code.
package com.landicorp.a.a.a;

public interface d {

	void a();

	void a(int errCode, String errMsg);
}
