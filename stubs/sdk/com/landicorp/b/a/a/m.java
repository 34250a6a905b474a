// Stand-in for the Landi reader SDK's device information: not the vendor's code.
package com.landicorp.b.a.a;

public class m {

	/** device SN */
	public String a;
	/** PIN pad SN */
	public String b;
	/** product type */
	public String c;
	/** product model */
	public String d;
	/** boot version */
	public String e;
	/** control version */
	public String f;
	/** user software version */
	public String g;
	/** file system version */
	public String h;
	/** hardware version */
	public String i;
	/** hardware SN */
	public String j;
	/** client SN */
	public String m;
}
