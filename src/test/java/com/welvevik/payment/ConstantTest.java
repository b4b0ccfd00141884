/*
 * Checks that MD5 gives the lower-case hex digest for two fixed inputs.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantTest {

	@Test
	public void md5IsTheLowerCaseHexDigest() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Constant.MD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Constant.MD5("abc"));
	}
}
