package com.jalsafen.utils.iso8583;

/**
 * Computes the MAC of an ISO 8583 message with the card reader: the argument is the hex of the
 * MAC block, the result the 8-character MAC. The trade screens implement it under one of these
 * names each; the packer and the parser call calculateMac, which reaches the one overridden.
 */
public interface MacProvider {
	default String calculateMac(String data) {
		return generateMac(data);
	}

	default String generateMac(String data) {
		return computeMac(data);
	}

	default String computeMac(String data) {
		return getMac(data);
	}

	default String getMac(String data) {
		return calcMac(data);
	}

	default String calcMac(String data) {
		throw new UnsupportedOperationException("no MAC method");
	}
}
