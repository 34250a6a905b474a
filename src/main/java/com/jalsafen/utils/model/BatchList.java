/*
 * Wraps a list of Batch records; the field starts null.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class BatchList {
	public List<Batch> batches;
}
