package com.weltaria.common.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

	@Test
	public void conversionsGiveDefaultsForMissingOrBadInput() {
		assertEquals("", TypeUtil.ObjectToString(null));
		assertEquals("12", TypeUtil.ObjectToString(12L));
		assertEquals(7, TypeUtil.ObjectToInt(" 7"));
		assertEquals(0, TypeUtil.ObjectToInt("x"));
		assertEquals(5, TypeUtil.ObjectToIntDef(null, 5));
		assertEquals(3, TypeUtil.ObjectToIntDef(3.9, 5));
		assertEquals(9L, TypeUtil.ObjectToLongDef("abc", 9L));
		assertEquals(2.3, TypeUtil.ObjectToDoubleDef("2.3", 0), 1e-9);
		assertEquals(0, TypeUtil.ObjectToDoubleDef("2.3.1", 0), 1e-9);
	}

	@Test
	public void datesParseAndFormatWithThePattern() {
		Date d = TypeUtil.parseDate("2026-12-15 08:30", "yyyy-MM-dd HH:mm");
		assertEquals("2026-12-15 08:30", TypeUtil.formatDate(d, "yyyy-MM-dd HH:mm"));
		assertNull(TypeUtil.parseDate("yesterday", "yyyy-MM-dd HH:mm"));
		assertNull(TypeUtil.parseDate(null, "yyyy-MM-dd HH:mm"));
	}

	@Test
	public void castsHandBackTheSameObject() {
		List<Object> list = new ArrayList<>();
		assertSame(list, TypeCasts.CastToList_SS(list));
		List<Map<String, Object>> rows = TypeCasts.CastToList_SO(list);
		rows.clear();
		assertSame(list, rows);
	}

	@Test
	public void phoneMailAndNumberChecks() {
		assertTrue(CommonUtil.isMobile("13812345678"));
		assertFalse(CommonUtil.isMobile("1381234567"));
		assertFalse(CommonUtil.isMobile("23812345678"));
		assertTrue(CommonUtil.isEmail("a.b@qq.com"));
		assertFalse(CommonUtil.isEmail("a.b@qq"));
		assertTrue(CommonUtil.isNum("123456"));
		assertFalse(CommonUtil.isNum("12a"));
		assertTrue(CommonUtil.isNumAlph("user01"));
		assertFalse(CommonUtil.isNumAlph("user_01"));
		assertFalse(CommonUtil.isNumAlph(""));
		assertEquals(1.24, CommonUtil.round(1.235, 2), 1e-9);
	}

	@Test
	public void encryptThenDecryptNeedsTheKey() throws Exception {
		String key = EncryptUtil.getMD5String("Apps");
		String enc = EncryptUtil.encryptWithKey("com.a,com.b", key);
		assertNotEquals("com.a,com.b", enc);
		assertEquals("com.a,com.b", EncryptUtil.decryptWithKey(enc, key));
		try {
			assertNotEquals("com.a,com.b", EncryptUtil.decryptWithKey(enc, EncryptUtil.getMD5String("other")));
		} catch (Exception wrongKey) {
			// a wrong key may also fail the padding check
		}
	}

	@Test
	public void loginPasswordEncodingIsOneWayAndStable() throws Exception {
		String p = EncryptUtil.encryptLoginPass("secret1");
		assertEquals(p, EncryptUtil.encryptLoginPass("secret1"));
		assertNotEquals(p, EncryptUtil.encryptLoginPass("secret2"));
		assertFalse(p.contains("secret1"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.getMD5String("abc"));
	}
}
