package com.jalsafen.utils.model;

import java.util.ArrayList;

public class BulletinPage {
	/**
	 * One BankCard per bulletin: cardNo is the id, bankName the title.
	 */
	public ArrayList<BankCard> bulletins;
}
