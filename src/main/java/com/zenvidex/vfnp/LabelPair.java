/*
 * Plain holder that pairs a label string with a detail string.
 */
package com.zenvidex.vfnp;

public class LabelPair {

	public String label = ""; // label
	public String detail = "";

	LabelPair (String label, String detail)
	{
		this.label = label;
		this.detail = detail;
	}
}
