// Stand-in for the Landi reader SDK's IC online-data listener: not the vendor's code.
package com.landicorp.a.a.a;

public interface b_2 {

	void a(com.landicorp.a.a.a.a.b_2 result);

	void a(int errCode, String errMsg);
}
