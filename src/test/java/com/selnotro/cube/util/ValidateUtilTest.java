/*
 * Checks the ID card, mobile and telephone validators against accepted and rejected samples. It
 * also covers turning a 15-digit ID into the 18-digit form and reading the birthday and sex from
 * an ID.
 */
package com.selnotro.cube.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidateUtilTest {

	@Test
	public void idCardRules() throws Exception {
		// The first two samples differ only in the last character, which tests the check
		// character. The later rejected samples change the month, the leading area digits and the
		// length.
		assertTrue(ValidateUtil.isIdCard("11010519491231002X"));
		assertFalse(ValidateUtil.isIdCard("110105194912310021"));
		assertTrue(ValidateUtil.isIdCard("110105491231002"));
		assertFalse(ValidateUtil.isIdCard("11010519491331002X"));
		assertFalse(ValidateUtil.isIdCard("99010519491231002X"));
		assertFalse(ValidateUtil.isIdCard("1101051949123100"));
		// An empty list from the detailed validator means no rule failed for a valid number.
		assertTrue(IDCardValidator.validate("11010519491231002X").isEmpty());
	}

	@Test
	public void fifteenDigitIdMadeEighteen() {
		// The 15-digit form gains the century and a check character. Both converted results must
		// then pass isIdCard themselves.
		String id18 = ValidateUtil.make18ID("110105491231002");
		assertEquals("11010519491231002X", id18);
		assertTrue(ValidateUtil.isIdCard(id18));
		assertEquals("440106197805232149", ValidateUtil.make18ID("440106780523214"));
		assertTrue(ValidateUtil.isIdCard(ValidateUtil.make18ID("440106780523214")));
		assertEquals("1949-12-31", ValidateUtil.checkIDBirthday(id18));
		assertEquals("女", ValidateUtil.checkIDSex("110105491231002"));
	}

	@Test
	public void mobileAndTelephoneRules() {
		// A mobile number must be exactly 11 digits with nothing around it. A telephone number may
		// contain an inner hyphen but not a leading or trailing one.
		assertTrue(ValidateUtil.isMobile("13760879377"));
		assertFalse(ValidateUtil.isMobile("1376087937"));
		assertFalse(ValidateUtil.isMobile("137608793737"));
		assertFalse(ValidateUtil.isMobile("13760879377x"));
		assertFalse(ValidateUtil.isMobile(" 13760879377"));
		assertTrue(ValidateUtil.isTelephone("02086930332"));
		assertFalse(ValidateUtil.isTelephone("02086930332-"));
		assertFalse(ValidateUtil.isTelephone("-02086930332"));
		assertTrue(ValidateUtil.isTelephone("020-86930332"));
		assertTrue(ValidateUtil.isTelephone("0208693033-2"));
	}
}
