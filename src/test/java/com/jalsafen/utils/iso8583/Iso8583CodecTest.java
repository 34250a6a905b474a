/*
 * Checks that ISO 8583 messages built by MessagePacker come back field for field through
 * ResponseParser. It also checks that a fixed sign-in packs to an agreed hex layout, that a wrong
 * MAC key is caught, and that TLV data survives building and parsing. Most tests start from the
 * purchase() bean and add the fields of one card entry mode. MAC-protected tests sign and check
 * with ReaderMac, while a null provider packs and parses without a MAC.
 */
package com.jalsafen.utils.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class Iso8583CodecTest {
	/** The reader MAC of DESIGN.md 3 with a MAK, under one of the names the screens implement. */
	static class ReaderMac implements MacProvider {
		/**
		 * DES key bytes decoded from the hex given at construction; each des call uses them as its
		 * 8-byte key.
		 */
		private final byte[] mak;

		ReaderMac(String makHex) {
			mak = HexUtil.hexToBytes(makHex);
		}

		@Override
		public String getMac(String data) {
			// Appends eight zero bytes to the data and takes HexUtil.generateMac's result. It
			// encrypts that result's first 8 bytes, XORs them with bytes 8 to 16, encrypts again,
			// and keeps the first 8 hex characters of that last block.
			byte[] h = HexUtil.generateMac(HexUtil.hexToBytes(data + "0000000000000000"));
			byte[] e1 = des(Arrays.copyOf(h, 8));
			byte[] e2 = des(HexUtil.xor(e1, Arrays.copyOfRange(h, 8, 16), 8));
			return HexUtil.bytesToHex(e2).substring(0, 8);
		}

		private byte[] des(byte[] block) {
			try {
				// NoPadding needs blocks of exactly 8 bytes, which both callers pass; any failure
				// becomes an unchecked IllegalStateException.
				Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mak, "DES"));
				return cipher.doFinal(block);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static final ReaderMac MAC = new ReaderMac("0123456789ABCDEF");

	/**
	 * Base purchase message shared by several tests. The operator keeps its trailing space, which
	 * the round trip must preserve.
	 */
	private static UnionPayBean purchase() {
		UnionPayBean bean = new UnionPayBean();
		bean.setProcessCode("000000");
		bean.setAmount("000000000100");
		bean.setSystemsTraceAuditNumber("000012");
		bean.setPosConditionCode("00");
		bean.setTrack2("6222020200112233445=30122201234500000000");
		bean.setCardAcceptorTerminalId("12345678");
		bean.setCardAcceptorId("123456789012345");
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("22");
		bean.setBatchNo("000001");
		bean.setOperator("01 ");
		bean.setCustomField632("AB1");
		bean.setCardholderIDCheck("DF400131");
		return bean;
	}

	private static Iso8583Message message(TransactionType type, UnionPayBean bean) {
		Iso8583Message msg = new Iso8583Message();
		msg.setTransType(type);
		msg.setBean(bean);
		return msg;
	}

	@Test
	public void signInIsPackedInTheAgreedLayout() {
		UnionPayBean bean = new UnionPayBean();
		bean.setSystemsTraceAuditNumber("000001");
		bean.setCardAcceptorTerminalId("12345678");
		bean.setCardAcceptorId("123456789012345");
		bean.setMsgTypeCode("00");
		bean.setBatchNo("000001");
		bean.setNetMngInfoCode("001");
		bean.setOperator("01 ");
		// Packed with no MAC provider, so the expected hex ends after the last data field with no
		// MAC block.
		byte[] packed = MessagePacker.pack(message(TransactionType.SIGN_IN, bean), null);
		assertEquals("0800" + "0020000000C00012" + "000001" + "3132333435363738"
				+ "313233343536373839303132333435" + "0011" + "000000010010" + "0003" + "303120",
				HexUtil.bytesToHex(packed));
	}

	@Test
	public void magstripePurchaseRoundTrip() {
		UnionPayBean bean = purchase();
		bean.setPosEntryModeCode("021");
		bean.setPin("0123456789ABCDEF");
		bean.setSecurityControlInfo("2000000000000000");
		// encode with a provider appends the MAC, and parse with the same provider accepts it and
		// reads every field back.
		byte[] packed = MessagePacker.encode(message(TransactionType.PURCHASE, bean), MAC);

		UnionPayBean parsed = ResponseParser.parse(packed, MAC);
		assertEquals("0200", parsed.mti);
		assertEquals("000000", parsed.processCode);
		assertEquals("000000000100", parsed.amount);
		assertEquals("000012", parsed.systemsTraceAuditNumber);
		assertEquals("021", parsed.posEntryModeCode);
		assertEquals("00", parsed.posConditionCode);
		assertEquals("6222020200112233445=30122201234500000000", parsed.track2);
		assertEquals("12345678", parsed.cardAcceptorTerminalId);
		assertEquals("123456789012345", parsed.cardAcceptorId);
		assertEquals("156", parsed.currencyCode);
		assertEquals("0123456789ABCDEF", parsed.pin);
		assertEquals("2000000000000000", parsed.securityControlInfo);
		assertEquals("DF400131", parsed.getCardholderIDCheck());
		assertEquals("22", parsed.msgTypeCode);
		assertEquals("000001", parsed.getBatchNo());
		assertNull(parsed.netMngInfoCode);
		assertEquals("01 ", parsed.operator);
		assertEquals("AB1", parsed.customField632);
		// Fields that were never set, such as the PAN and IC data of a magstripe read, parse back
		// as null.
		assertNull(parsed.pan);
		assertNull(parsed.icSystemRelated);
		// field 64 is the provider's MAC of everything before it
		String mac = MAC.calculateMac(HexUtil.bytesToHex(Arrays.copyOf(packed, packed.length - 8)));
		assertEquals(mac, new String(packed, packed.length - 8, 8));
	}

	@Test
	public void amountInYuanPacksAsTwelveDigits() {
		// the purchase screens give the typed amount, the sign screens the 12-digit form
		UnionPayBean typed = purchase();
		// 12.3 yuan is 1230 fen, zero-padded to the 12 digits 000000001230, so both beans must
		// pack to identical bytes.
		typed.setAmount("12.3");
		UnionPayBean digits = purchase();
		digits.setAmount("000000001230");
		byte[] packed = MessagePacker.pack(message(TransactionType.PURCHASE, typed), null);
		assertEquals(HexUtil.bytesToHex(MessagePacker.pack(message(TransactionType.PURCHASE, digits), null)),
				HexUtil.bytesToHex(packed));
		assertEquals("000000001230", ResponseParser.parse(packed, null).amount);
	}

	@Test
	public void icPurchaseRoundTrip() {
		UnionPayBean bean = purchase();
		bean.setPosEntryModeCode("051");
		bean.setPosPinCaptureCode("12");
		bean.setPin("FEDCBA9876543210");
		bean.setSecurityControlInfo("2000000000000000");
		bean.setPan("6222020200112233445");
		bean.setDateExpiration("3012");
		bean.setCardSequenceNumber("001");
		bean.setICSystemRelated("9F2608A1B2C3D4E5F607089F2701809F370412345678");
		bean.setNetMngInfoCode("000");
		bean.setTerminalAbility("5");
		bean.setCardConditionCode("0");
		// Packed with the MAC and read back through decode. It checks the IC card fields that a
		// magstripe purchase leaves out, including the batchNo inherited from purchase().
		UnionPayBean parsed = ResponseParser.decode(
				MessagePacker.pack(message(TransactionType.PURCHASE, bean), MAC), MAC);
		assertEquals("6222020200112233445", parsed.pan);
		assertEquals("3012", parsed.dateExpiration);
		assertEquals("001", parsed.cardSequenceNumber);
		assertEquals("051", parsed.posEntryModeCode);
		assertEquals("12", parsed.posPinCaptureCode);
		assertEquals("9F2608A1B2C3D4E5F607089F2701809F370412345678", parsed.icSystemRelated);
		assertEquals("22", parsed.msgTypeCode);
		assertEquals("000001", parsed.batchNo);
		assertEquals("000", parsed.netMngInfoCode);
		assertEquals("5", parsed.terminalAbility);
		assertEquals("0", parsed.cardConditionCode);
	}

	@Test
	public void replyFieldsAreReadUnderTheScreensNames() {
		UnionPayBean reply = new UnionPayBean();
		reply.amount = "000000000100";
		reply.systemsTraceAuditNumber = "000012";
		reply.dateSettlement = "0612";
		reply.retrievalReferenceNumber = "123456789012";
		reply.responseCode = "00";
		reply.errMsg = "000035";
		reply.additionalAmount = "1002156C000000012345";
		reply.icSystemRelated = "910A1122334455667788303072039F1801";
		reply.setBatchNo("000007");
		reply.setSwitchingData("00112233445566778899AABBCCDDEEFF");
		// A reply built directly under MTI 0210. The asserts show each reply field readable under
		// several names, e.g. field 39 as responseCode, respCode and field39.
		UnionPayBean parsed = ResponseParser.unpack(
				MessagePacker.pack(new Iso8583Message("0210", reply), MAC), MAC);
		assertEquals("0210", parsed.mti);
		assertEquals("00", parsed.getResponseCode());
		assertEquals("00", parsed.respCode);
		assertEquals("00", parsed.field39);
		assertEquals("0612", parsed.getDateSettlement());
		assertEquals("123456789012", parsed.getRetrievalReferenceNumber());
		assertEquals("123456789012", parsed.referenceNumber);
		assertEquals("000012", parsed.traceNumber);
		assertEquals("000000000100", parsed.transAmount);
		assertEquals("000007", parsed.batchNumber);
		assertEquals("1002156C000000012345", parsed.getAdditionalAmount());
		assertEquals("910A1122334455667788303072039F1801", parsed.icData);
		assertEquals("910A1122334455667788303072039F1801", parsed.authData);
		assertEquals("000035", parsed.errorInfo);
		assertEquals("00112233445566778899AABBCCDDEEFF", parsed.getSwitchingData());
	}

	@Test
	public void macMismatchThrowsMacException() {
		byte[] packed = MessagePacker.pack(message(TransactionType.BALANCE, purchase()), MAC);
		try {
			// Same bytes under a different MAK: the computed MAC differs from field 64, and the
			// exception reports type 2.
			ResponseParser.parse(packed, new ReaderMac("FEDCBA9876543210"));
			fail("MAC mismatch not detected");
		} catch (MacException e) {
			assertEquals(2, e.errorType);
		}
		// without a provider no MAC is checked
		assertEquals("000012", ResponseParser.parse(packed, null).systemsTraceAuditNumber);
	}

	@Test
	public void tlvBuiltAndParsedBack() {
		// A 130-byte value needs a length above 127, so the builder must use its longer length
		// form; the non-zero last byte shows whether the value was truncated.
		byte[] value = new byte[130];
		value[129] = 0x5A;
		byte[] tlv = new TlvBuilder().build(new TlvEntry[] { new TlvEntry("DF40", "ok".getBytes()),
				new TlvEntry("9F06", value), new TlvEntry("9F22", new byte[] { 1 }) });
		// The first entry is tag DF40, then length 02 for the two bytes of "ok", then those bytes.
		assertEquals("DF4002" + "6F6B", HexUtil.bytesToHex(tlv).substring(0, 10));
		// One extra 9F22 entry is appended by hand, giving four entries in order; parseMap keeps
		// the later 9F22, whose value is 02.
		List<TlvEntry> entries = TlvParser.parse(HexUtil.bytesToHex(tlv) + "9F220102");
		assertEquals(4, entries.size());
		assertEquals("9F06", entries.get(1).getTag());
		assertEquals(HexUtil.bytesToHex(value), entries.get(1).getValue());
		assertEquals("02", TlvParser.parseMap(HexUtil.bytesToHex(tlv) + "9F220102").get("9F22").getValue());
	}
}
