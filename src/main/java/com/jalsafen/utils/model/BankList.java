/*
 * Wraps a list of Bank records; the list is null until assigned.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class BankList{
		
	public ArrayList<Bank> banks;
}
