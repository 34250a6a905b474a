// Stand-in for the Landi reader SDK's PBOC PIN/IC-data listener: not the vendor's code.
package com.landicorp.a.a.a;

import com.landicorp.a.a.a.a.e;

public interface c {

	void a(e result);

	void a(int errCode, String errMsg);
}
