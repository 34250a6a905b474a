package com.lefu8.jtf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;

import org.junit.Test;

/** What the reader families share, seen through a family other than Landi. */
public class ReaderFamiliesTest extends AppTest {

	@Test
	public void firstInitializeOfABoundMerchantsReaderReturnsToTheConsume() throws Exception {
		// the merchant's bound reader is a TY633 and login reports the merchant bound (bf=Y)
		UISubMain home = ReaderJobs.home("TY633");
		Activity search = ReaderJobs.picked(home, BtSearchTy.class, ReaderJobs::search, "TY633-0001");
		AppRun.waitFor("the reader connected", () -> search.isFinishing());
		// the user leaves the initialization it opens at once; the next tap initializes
		Activity consume = ReaderJobs.initializedOnTheNextTap(home, search, InitializationTy.class, "6330000000001");
		assertTrue(ReaderJobs.paying(consume, "7.00") instanceof TYSwipAndPIN);
	}
}
